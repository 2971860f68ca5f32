/*
 * Draws text for the game in three forms: fixed bordered panels, panels that grow open over 500
 * units of GameCanvas timer 1, and plain lines. Each layout measures one wide character with g's
 * current font and treats every character of the string as that wide. Lines are split by a fixed
 * character count, not at word breaks. drawWrappedText does all the text drawing and also stores
 * its full-line count in GameCanvas.creditLines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 本类提供多行文字显示支持
 */
public final class TextPainter implements GameConfig  
{
    /**
     * Creates a new instance of TextPainter
     */
    public TextPainter()
    {
    	Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    /**
     * 画带边框的文本框及其中的文字
     * @param g 
     * @param content 要显示的文字
     * @param textColor
     * @param leftX
     * @param topY 
     * @param lineCharCount
     */
    public static void drawPanel(Graphics g, String content, int textColor, int leftX,
                                 int topY, int lineCharCount)
    {
        int textUnitWidth = g.getFont().stringWidth("冯");
        int textWidth = lineCharCount * textUnitWidth;
        byte broadMoreLine = (byte)(((content.length() % lineCharCount) == 0) ? 0 : 1);
        byte margin = 12;
        // With 6 characters per line, 12-pixel characters and 14 characters, the panel has 3
        // lines. Its height is 24 + 13·3 = 63 and its width 24 + 72 = 96.
        int broadHeight = 2 * margin + (textUnitWidth + 1) * (content.length()/lineCharCount + broadMoreLine);
        int broadWidth = 2 * margin + textWidth;
        drawBox(g, leftX, topY, broadWidth, broadHeight);
        // Text starts 6 pixels below the top but a full margin in from the left. Its right edge is
        // left + width − margin.
        drawWrappedText(g, content, textColor, topY + 6, leftX + margin, leftX + margin +
                        broadWidth - 2 * margin, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * 画动画的文本框
     * @param g 
     * @param content 要显示的文字
     * @param textColor
     * @param leftX
     * @param topY 
     * @param lineCharCount
     */
    public static void drawAnimatedPanel(Graphics g, String content, int textColor, int leftX, 
        int topY, int lineCharCount, int animateDirection, int min, int max) {
        int textUnitWidth    = g.getFont().stringWidth("冯");
        int textWidth = lineCharCount * textUnitWidth;
        byte broadMoreLine = (byte)(((content.length() % lineCharCount) == 0) ? 0 : 1);
        int textHeight = (content.length() / lineCharCount + broadMoreLine) * (textUnitWidth + 1);
        int margin = 12;
        int animationLen = 500; //动画总长度
        int timerIndex = 1;
        //用来标记是否把动画全部画完
        boolean isFinished = true;
        // Until timer 1 is running nothing is drawn; once it reaches 500 the full panel with its
        // text is drawn; in between only the empty box grows.
        if(!GameCanvas.isTimerRunning(timerIndex)) {
        	isFinished = false;
        }
        else if(GameCanvas.isTimerPast(timerIndex, animationLen) || !GameCanvas.isTimerRunning(timerIndex)) {
        	isFinished = true;
        }
        else {
        	isFinished = false;
        	int frameHeight = 2 * margin + textHeight;
            int frameWidth = 2 * margin + textWidth;
            int drawX = leftX;
            int drawY = topY;
            /*
            方向为0时按打开度画高度，为1时按打开度画宽度
            */
            if(animateDirection == 0)
                frameHeight = frameHeight * GameCanvas.getTimerElapsed(timerIndex) / animationLen;            
            else if(animateDirection == 1)
                frameWidth = frameWidth * GameCanvas.getTimerElapsed(timerIndex) / animationLen;
            drawBox(g, drawX, drawY, frameWidth, frameHeight);
        }
        //画最后的文字
        if(isFinished)
        	drawPanel(g, content, textColor, leftX, topY, lineCharCount);
    }
   
    /**
     * 在整个屏幕宽度内居中显示多行文字
     * @param g 
     * @param content 要显示的文字
     * @param textColor
     * @param topY 
     */
    public static void drawCenteredText(Graphics g, String content, int textColor, int topY)
    {
        // Each line is centred on x 120, the midpoint of 0 and 240.
        drawWrappedText(g, content, textColor, topY, 0, 240, Graphics.TOP | Graphics.HCENTER);
    }
    
    public static void drawText(Graphics g, String content, int textColor, int startX, int topY)
    {
        drawWrappedText(g, content, textColor, topY, startX, 240, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 显示多行文字
     * @param g 绘制文字的g类
     * @param content 要绘制的文字内容
     * @param textColor 绘制文字的颜色
     * @param topY 绘制文字块的最上方Y坐标
     * @param startX 绘制文字块的左边界
     * @param endX 绘制文字块的右边界
     * @param textAlignMode 对齐方式
     */
    public static void drawWrappedText(Graphics g, String content, int textColor, int topY,
                                       final int startX, int endX, int textAlignMode)
    {
        // Line spacing is the character width plus 1, while the per-line count divides by the
        // plain width. Across 0 to 240 with 12-pixel characters, that gives 20 per line.
        final short TEXT_UNIT_WIDTH = (short)(g.getFont().stringWidth("冯") + 1);

        // A span narrower than one character gives 0, and the divisions below then throw
        // ArithmeticException.
        final short MAX_CHARS_PER_LINE = (short)((endX - startX) / (TEXT_UNIT_WIDTH - 1));

        int contentLength = content.length();
        final short N_LINE = (short)(contentLength / MAX_CHARS_PER_LINE);
        // The font changes only after measuring, so widths come from g's previous font. g keeps
        // the new font afterwards.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(textColor);
        int anchorX = startX;//文字的锚点X坐标
        //居中对齐时锚点取左右边界的中点
        if (textAlignMode == (Graphics.TOP | Graphics.HCENTER))
        {
            anchorX = (startX + endX) >> 1;
        }
        // 45 characters at 20 per line draw full lines starting at 0 and 20, then 5 left over on
        // the third line.
        for (int ti = 0; ti < N_LINE; ++ti)
        {
            //绘制完整的各行文字
            g.drawSubstring(content, 0 + ti * MAX_CHARS_PER_LINE,
                            MAX_CHARS_PER_LINE, anchorX, topY + ti * TEXT_UNIT_WIDTH,
                            textAlignMode);
        }
        int remainder = (contentLength % MAX_CHARS_PER_LINE == 0 ? 0 : 1);
        if (remainder == 1)
        {
            //绘制余下的文字
            g.drawSubstring(content, N_LINE * MAX_CHARS_PER_LINE, contentLength - N_LINE *
                            MAX_CHARS_PER_LINE, anchorX, topY + N_LINE * TEXT_UNIT_WIDTH,
                            textAlignMode);
        }
        // Only full lines count: 45 characters give 2.
        GameCanvas.creditLines = N_LINE;
    }
  //直接画文本框
    public static void drawBox(Graphics g, int leftX, int topY, int width, int height) {
    	GameCanvas.fillRectClipped(g, 0x4b2f3d, leftX, topY, width, height);
        GameCanvas.drawFrame(g, 0xe2ccc2, leftX + 1, topY + 1, width - 3, height - 3);
        GameCanvas.drawFrame(g, 0xaa8a7c, leftX + 2, topY + 2, width - 5, height - 5);	
    }
}
