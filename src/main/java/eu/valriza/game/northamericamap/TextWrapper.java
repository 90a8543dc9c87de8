/*
 * Splits a string into lines that fit a pixel width and height for a given Paint, then draws them
 * on a Canvas. wrap must run first: it records each line's start and end indices in fixed arrays
 * of up to 256 entries, along with the total height and whether text was cut off. drawLines reads
 * that state to place each line on its baseline, ending cut-off text with "...".
 */
package eu.valriza.game.northamericamap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextWrapper {
    private static int MAX_LINES = 256;

    private int[] lineStarts = new int[MAX_LINES];
    private int[] lineEnds = new int[MAX_LINES];
    private int lineCount = 0;
    private int totalHeight = 0;
    private Rect bounds = new Rect();
    private Paint paint = null;
    private Paint.FontMetricsInt fontMetrics = null;
    private String text = null;
    private boolean truncated = false;

    public TextWrapper(Paint paint) {
        fontMetrics = paint.getFontMetricsInt();
        this.paint = paint;
    }

    public void drawLines(Canvas canvas, int x, int y) {
        if (this.totalHeight == 0)
            return;
        // Baselines advance by the ascent before each line and by descent plus leading after it,
        // e.g. y 0, ascent 10, descent 3, leading 2 gives baselines 10, 25, 40.
        int ascent = -this.fontMetrics.ascent;
        int lineHeight = this.fontMetrics.descent + this.fontMetrics.leading;
        // lineCount becomes the index of the last line, so the inclusive loop draws each stored
        // line.
        this.lineCount--;
        for (int i = 0; i <= this.lineCount; i++) {
            y += ascent;
            String line = null;
            // Only the last line of truncated text, and only if it has more than three characters,
            // loses its final three characters to "...", e.g. "abcdefgh" becomes "abcde...".
            if (!this.truncated || i != this.lineCount ||
                    this.lineEnds[i] - this.lineStarts[i] <= 3) {
                line = this.text.substring(this.lineStarts[i], this.lineEnds[i]);
            } else {
                line = this.text.substring(this.lineStarts[i], this.lineEnds[i] - 3) + "...";
            }
            canvas.drawText(line, x, y, this.paint);
            y += lineHeight;
        }
    }

    // Splits the text into lines that fit the given width and height; returns the height used.
    public int wrap(String text, int width, int height) {
        this.lineCount = 0;
        this.totalHeight = 0;
        this.text = text;
        this.truncated = false;
        this.paint.getTextBounds("i", 0, 1, this.bounds);
        // The width of "i" gives the starting guess of characters per line; after the first line
        // maxChars is used as an absolute end index into text, reset to strLen.
        int maxChars = width / this.bounds.width();
        int strLen = text.length();
        if (strLen > 0) {
            int lineSpan = -this.fontMetrics.ascent + this.fontMetrics.descent;
            if (maxChars > strLen) {
                maxChars = strLen;
            }
            int lineStart = 0;
            while (true) {
                if (lineStart < strLen) {
                    char ch = text.charAt(lineStart);
                    // Whitespace at the start of a line is skipped so no line begins with it.
                    if (ch == '\n' || ch == '\r' || ch == '\t'
                            || ch == ' ') {
                        lineStart++;
                        continue;
                    }
                }
                int lineEnd = maxChars + 1;
                // Shrinks the end until the text from lineStart to maxChars holds no newline and
                // fits the width; stops once a pass leaves maxChars unchanged or reaches
                // lineStart.
                while (maxChars < lineEnd && maxChars > lineStart) {
                    lineEnd = maxChars;
                    int newLineBreak = text.indexOf("\n", lineStart);
                    this.paint.getTextBounds(text, lineStart, maxChars, this.bounds);
                    if ((newLineBreak < lineStart || newLineBreak >= maxChars) && this.bounds.width() <= width) {
                        break;
                    }
                    int lastChar = maxChars - 1;
                    int spaceBreak = newLineBreak;
                    // With no newline in range, the break moves to the later of the last space or
                    // dash past lineStart; with neither, one character is dropped per pass.
                    if (newLineBreak < lineStart || newLineBreak > lastChar) {
                        int space = text.lastIndexOf(" ", lastChar);
                        int dash = text.lastIndexOf("-", lastChar);
                        if (space > lineStart && (dash < lineStart || space > dash)) {
                            spaceBreak = space;
                        } else if (dash > lineStart) {
                            spaceBreak = dash;
                        }
                    }
                    if (spaceBreak >= lineStart && spaceBreak <= lastChar) {
                        boolean weigh = true;
                        if (text.charAt(lastChar) == '\n' ||
                                text.charAt(lastChar) == ' ') {
                            weigh = false;
                        }
                        maxChars = spaceBreak + (weigh ? 1 : 0);
                    } else {
                        maxChars = lastChar;
                    }
                }
                // Nothing is left to fit, e.g. only trailing whitespace remained, so wrapping
                // ends.
                if (lineStart >= maxChars)
                    break;
                boolean includeSpace = false;
                // A line ending in a space or newline stores its end one earlier, so that
                // character is not drawn.
                if (maxChars < strLen) {
                    char prevChar = text.charAt(maxChars - 1);
                    if (prevChar == '\n' || prevChar == ' ') {
                        includeSpace = true;
                    }
                }
                // A line that would exceed the height or the 256-line cap sets truncated and is
                // not stored.
                if (this.totalHeight + lineSpan > height ||
                        this.lineCount + 1 > MAX_LINES) {
                    this.truncated = true;
                    break;
                }
                this.lineStarts[this.lineCount] = lineStart;
                this.lineEnds[this.lineCount] = maxChars - (includeSpace ? 1 : 0);
                this.lineCount++;
                // Leading is added only between lines: ascent -10, descent 3, leading 2 gives
                // heights 13, 28, 43 for one to three lines.
                if (this.totalHeight > 0) {
                    this.totalHeight += this.fontMetrics.leading;
                }
                this.totalHeight += lineSpan;
                if (maxChars >= strLen)
                    break;
                lineStart = maxChars;
                maxChars = strLen;
            }
        }
        return this.totalHeight;
    }
}
