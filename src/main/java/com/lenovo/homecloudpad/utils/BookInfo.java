/*
 * Splits a text string into pages of a fixed line width and line count, measured with a TextPaint,
 * and records where img tags sit on each page. After construction, setLineHeight and setCssContent
 * should be called; buildInfo then walks the text one output line at a time and appends PageInfo
 * objects, which getPage and getPageNum read back. Each image becomes blank lines or a run of
 * spaces in the page text, and its box is kept in an ImageInfo. reset empties the pages so that
 * buildInfo can run again.
 */
package com.lenovo.homecloudpad.utils;

import android.text.TextPaint;

import com.lenovo.homecloudpad.NLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// paginates book text into pages

public class BookInfo {

    /**
     * Written in the form parseCSS reads: passed to setCssContent, it maps blockleft to LEFT,
     * blockcenter to CENTER, inlineimg to INLINE, floatright to FLOAT_RIGHT and floatleft to
     * FLOAT_LEFT.
     */
    public final static String DEFALTCSS = ".blockleft{ display:block }"
            + ".blockcenter{ display:block;text-align:center }"
            + ".inlineimg{ display:inline }"
            + ".floatright{ float:right }"
            + ".floatleft{ float:left }";

    /**
     * Fallback size for an img tag that lacks a positive width or height; both dimensions are
     * replaced together.
     */
    private final static float DUMMY_IMAGE_WIDTH = 100;
    private final static float DUMMY_IMAGE_HEIGHT = 100;

    /**
     * Pages by number; slot 0 holds null, so page n sits at index n.
     */
    private ArrayList<PageInfo> mPageList = null;
    private TextPaint mPaint = null;
    private float mMaxWidth = 0;
    /**
     * Page height in lines; also the bound for clamping image heights in parseImageMeta.
     */
    private int mMaxLine = 0;
    /**
     * Zero until setLineHeight is called; image line counts and y positions are derived from it.
     */
    private float mLineHeight = 0;
    /**
     * Lines on the most recently emitted page.
     */
    private int mLineCount = 0;
    /**
     * Maps a lowercased class name to an ALIGN code.
     */
    private HashMap<String, Byte> mStyleMap = new HashMap<String, Byte>();
    /**
     * Its measured width is the unit for reserving horizontal room beside images.
     */
    private static final String PREFIX = " ";

    // constructor
    public BookInfo(TextPaint tp, float lineWidthMax, int lineMax) {
        mPaint = tp;
        mMaxWidth = lineWidthMax;
        // buildInfo closes a page once lineIndex reaches this value, so with lineMax 20 each page
        // holds 19 lines.
        mMaxLine = lineMax - 1;
        mPageList = new ArrayList<PageInfo>();
        mPageList.add(null); // page start from 1
    }

    /**
     * Tag kinds returned by parseMeta; 0 stands for any other tag.
     */
    private class META {
        private final static byte IMAGE = 1;

    }

    /**
     * LEFT, RIGHT and CENTER images take whole lines of their own, while INLINE and the two floats
     * share lines with text.
     */
    private class ALIGN {
        private final static byte LEFT = 1;
        private final static byte RIGHT = 2;
        private final static byte CENTER = 3;

        private final static byte INLINE = 4;
        private final static byte FLOAT_LEFT = 5;
        private final static byte FLOAT_RIGHT = 6;
    }

    /**
     * The match must cover the whole tag, so img has to be all lower or all upper case; a tag
     * containing a newline fails because '.' does not cross line breaks.
     */
    private byte parseMeta(String meta) {
        if (meta.matches("< *img.*>|< *IMG.*>")) {
            return META.IMAGE;
        }

        return 0;
    }

    /**
     * Replaces the map: each '.' starts a selector that runs to the next '{', and the body runs to
     * the next '}'. The body is searched for keywords, with block taking precedence over inline
     * and float, and center over right. For example, .blockcenter{ display:block;text-align:center
     * } stores CENTER, and a body with no keyword stores LEFT.
     */
    private void parseCSS(String css) {
        if (!mStyleMap.isEmpty()) {
            mStyleMap.clear();
        }

        css = css.toLowerCase();
        int index = 0;
        int cmindex = 0;
        while (true) {
            index = css.indexOf('.', index);
            if (index == -1) {
                break;
            }

            cmindex = css.indexOf('{', index);
            String ps = css.substring(index + 1, cmindex);
            index = cmindex;

            cmindex = css.indexOf('}', index);
            String st = css.substring(index, cmindex);
            index = cmindex;

            byte align = ALIGN.LEFT;
            if (st.indexOf("block") != -1) {
                if (st.indexOf("center") != -1) {
                    align = ALIGN.CENTER;
                } else if (st.indexOf("right") != -1) {
                    align = ALIGN.RIGHT;
                } else {
                    align = ALIGN.LEFT;
                }
            } else if (st.indexOf("inline") != -1) {
                align = ALIGN.INLINE;
            } else if (st.indexOf("float") != -1) {
                if (st.indexOf("right") != -1) {
                    align = ALIGN.FLOAT_RIGHT;
                } else {
                    align = ALIGN.FLOAT_LEFT;
                }
            }

            mStyleMap.put(ps, new Byte(align));
        }
    }

    /**
     * Unknown classes and an empty map both give LEFT; the lookup is lowercased to match the
     * stored keys.
     */
    private byte parseClass(String c) {
        byte align = ALIGN.LEFT;
        if (!mStyleMap.isEmpty()) {
            Byte style = mStyleMap.get(c.toLowerCase());
            if (style != null) {
                align = style.byteValue();
            }
        }

        return align;
    }

    /**
     * Returns null when there is no src attribute, so the tag is dropped from layout. Each
     * attribute is searched for from the start of the tag.
     */
    private ImageInfo parseImageMeta(String meta) {
        ImageInfo image = null;
        float width = 0;
        float height = 0;
        Pattern p = Pattern.compile("src\\s*=\\s*[\"\']?\\s*([^\\s\"\']*)",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(meta);
        if (m.find()) {
            image = new ImageInfo(m.group(1));
        } else {
            return null;
        }

        p = Pattern.compile("class\\s*=\\s*[\"\']? *([^\\s\"\']*)",
                Pattern.CASE_INSENSITIVE);
        m = p.matcher(meta);
        if (m.find()) {
            image.setStyle(parseClass(m.group(1)));
        } else {
            image.setStyle(ALIGN.LEFT);
        }

        // Only leading digits are captured, so width="50%" reads as 50.
        p = Pattern.compile("width\\s*=\\s*[\"\']?\\s*(\\d+)",
                Pattern.CASE_INSENSITIVE);
        m = p.matcher(meta);
        if (m.find()) {
            try {
                width = Float.parseFloat(m.group(1));
            } catch (NumberFormatException e) {
                width = 0;
            }
        }

        p = Pattern.compile("height\\s*=\\s*[\"\']?\\s*(\\d+)",
                Pattern.CASE_INSENSITIVE);
        m = p.matcher(meta);
        if (m.find()) {
            try {
                height = Float.parseFloat(m.group(1));
            } catch (NumberFormatException e) {
                height = 0;
            }
        }

        // If either dimension is missing or zero, both are replaced by the fallback size.
        if (width <= 0 || height <= 0) {
            width = DUMMY_IMAGE_WIDTH;
            height = DUMMY_IMAGE_HEIGHT;
        }

        // Each dimension is clamped on its own, without keeping the aspect ratio: with a 600-wide
        // line and a 5-wide space, an 800-wide image becomes 580.
        if (width > mMaxWidth) {
            width = mMaxWidth - (mPaint.measureText(PREFIX) * 4);
        }

        // With line height 30 and mMaxLine 19 the limit is 570, so an 800-tall image becomes 540,
        // which is 18 lines and fits on an empty page.
        if (height > (mLineHeight * mMaxLine)) {
            height = mLineHeight * (mMaxLine - 1);
        }

        image.setSize(width, height);
        return image;
    }

    private boolean isPunctuation(char value) {

        // \p{P} is the Unicode punctuation category, so non-ASCII punctuation counts too.
        return String.valueOf(value).matches("\\p{P}");
    }

    // return true if the character is an English letter
    private boolean isAsciiWord(char value) {
        return String.valueOf(value).matches("[a-zA-Z]");
    }

    /**
     * A height at most half a pixel over a whole number of lines adds no line: with line height
     * 30, 90 gives 3 lines and 91 gives 4.
     */
    private int calImageLines(float height) {
        // round up to whole lines
        return (int) ((height + mLineHeight - 0.5f) / mLineHeight);
    }

    private float calLineYPos(int line) {
        return line * mLineHeight;
    }

    /**
     * Returns enough spaces to cover the width, plus one more: with a 5-wide space and width 100,
     * (100+4.5)/5 truncates to 20, so 21 spaces, 105 wide.
     */
    private String createPrefix(float width) {
        float prefixWid = mPaint.measureText(PREFIX);
        int cnt = (int) ((width + prefixWid - 0.5f) / prefixWid) + 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cnt; i++) {
            sb.append(PREFIX);
        }

        return sb.toString();
    }

    public int getPageNum() {
        return mPageList.size() - 1;
    }

    /**
     * Valid numbers run from 1 to getPageNum(); 0, negative numbers and numbers past the end give
     * null.
     */
    public PageInfo getPage(int num) {
        return num > 0 && num < mPageList.size() ? mPageList.get(num) : null;
    }

    /**
     * The class map and line height are kept, so buildInfo can be rerun on new text.
     */
    public boolean reset() {
        this.mPageList.clear();
        this.mPageList.add(null);
        System.gc();
        return true;

    }

    /**
     * Needs setLineHeight first, since image line counts divide by the line height. Pages are
     * appended after any already present, so without reset a second call continues the numbering.
     * Empty text adds no page.
     */
    public boolean buildInfo(String rawText) {
        // cursor counts the characters consumed from rawText; rawOffSet is where the current page
        // began.
        int cursor = 0;
        int rawOffSet = 0;
        String strLine = null;
        int lineIndex = 0;
        TextPaint tp = mPaint;
        float lineWidthMax = mMaxWidth;
        int lineMax = mMaxLine;
        String bookText = rawText;
        StringBuilder genPageContent = new StringBuilder();
        ArrayList<ImageInfo> imageList = new ArrayList<ImageInfo>();
        // isHasImage marks an image pending placement, isWaiting records that the last attempt
        // failed, and isNeedChars asks for more text to finish the current line before a retry.
        boolean isHasImage = false;
        boolean isWaiting = false;
        boolean isNeedChars = false;
        ImageInfo image = null;
        // invalidWidth is the width already used on the current output line; frameWidth and
        // frameLines hold a float's reserved width and the lines it still covers; frameFixed and
        // prefixLines are the spaces put before lines beside a left float.
        float invalidWidth = 0;
        float frameWidth = 0;
        int frameLines = 0;
        int prefixLines = 0;
        String frameFixed = null;

        // Keeps looping after the text runs out while an image is pending, so a trailing image is
        // still placed.
        while (bookText.length() > 0 || isHasImage) {
            if (!isHasImage || isNeedChars) { // if no image wait for
                                              // processing,we need calculated
                                              // characters
                int measuredChars = tp.breakText(
                        bookText,
                        true,
                        lineWidthMax - invalidWidth - frameWidth, null);
                // breakText fitted what the width allows after subtracting used and reserved
                // width. If text remains, the break steps back over punctuation, then over ASCII
                // letters: for "hello world" cut at the r, it backs up to the space, so the line
                // is "hello". If that would leave nothing, the original cut is kept.
                if (measuredChars < bookText.length()) {
                    // try are we running in the middle of a word
                    int cnt = measuredChars;
                    while (isPunctuation(bookText.charAt(cnt)) && cnt > 0) {
                        cnt--;
                    }
                    while (isAsciiWord(bookText.charAt(cnt)) && cnt > 0) {
                        cnt--;
                    }
                    if (cnt > 0) {
                        measuredChars = cnt;
                    } else {
                        NLog.e("BookInfo", "all the characters are the punctuation");
                    }
                }
                strLine = bookText.substring(0, measuredChars);
                // measuredChars includes the newline, so the newline is consumed but not placed in
                // strLine.
                int index = strLine.indexOf('\n');
                if (index != -1) { // only get until the paragraph
                    strLine = strLine.substring(0, index);
                    measuredChars = index + 1;
                }

                int cursorIndex = 0;
                // '>' is searched in the remaining text because a tag can extend past the measured
                // width; an unclosed '<' ends the scan and stays as text.
                while ((cursorIndex = strLine.indexOf("<", cursorIndex)) != -1) {
                    final int metaEndOffset = bookText.indexOf(">",
                            cursorIndex) + 1;
                    if (metaEndOffset == 0) {
                        break;
                    }

                    String strMeta = bookText.substring(cursorIndex,
                            metaEndOffset);
                    byte metaStyle = parseMeta(strMeta);

                    // An img tag cuts the line before it and consumes the text through its '>', so
                    // any text after it is measured again on the next pass. A tag without src is
                    // consumed and dropped, and other tags stay in the text.
                    if (metaStyle == META.IMAGE) {
                        measuredChars = metaEndOffset;
                        strLine = strLine.substring(0, cursorIndex);
                        image = parseImageMeta(strMeta);
                        if (image != null) {
                            if (invalidWidth != 0) {
                                genPageContent.append("\n");
                                lineIndex++;
                            }

                            isHasImage = true;
                        }
                        break;
                    } else {
                        cursorIndex++;
                    }
                }

                bookText = bookText.substring(measuredChars);
                cursor += (measuredChars);
                invalidWidth = 0; // only one paragraph,clean invalid width

                // Each measured line uses up one line beside a float; when none remain, the
                // reserved width is released.
                if (frameLines > 0) {
                    frameLines--;
                } else {
                    frameWidth = 0;
                }
            }

            if (isHasImage && !isNeedChars) { // means has image waiting for
                                              // processing
                if (image != null) {

                    float width = image.getWidth();
                    float height = image.getHeight();

                    int lineOccupy = calImageLines(height);
                    // if there are characters which have been filled
                    if (strLine != null && image.getStyle() != ALIGN.INLINE
                            && image.getStyle() != ALIGN.FLOAT_RIGHT
                            && image.getStyle() != ALIGN.FLOAT_LEFT) {
                        // Block images need the full width, so any text before the tag is first
                        // closed as its own line.
                        genPageContent.append(strLine);
                        genPageContent.append('\n');
                        strLine = null;
                        lineIndex++;
                    }

                    // Setting lineIndex to lineMax closes the page at the end of this pass, and
                    // the image stays pending for the next page, where the height clamp lets it
                    // fit.
                    if (lineOccupy + lineIndex > lineMax) {
                        // it's the image need the new page
                        lineIndex = lineMax;
                    } else {
                        // Block styles reserve lineOccupy empty lines and differ only in x: RIGHT
                        // aligns the image's right edge with the line width, and CENTER splits the
                        // spare width, so a 200-wide image on a 600-wide line sits at 200.
                        switch (image.getStyle()) {
                        case ALIGN.LEFT:
                        default:
                            image.setPos(0, calLineYPos(lineIndex));
                            for (int i = 0; i < lineOccupy; i++) {
                                genPageContent.append("\n");
                                lineIndex++;
                            }

                            break;

                        case ALIGN.RIGHT:
                            image.setPos(lineWidthMax - width,
                                    calLineYPos(lineIndex));
                            for (int i = 0; i < lineOccupy; i++) {
                                genPageContent.append("\n");
                                lineIndex++;
                            }

                            break;

                        case ALIGN.CENTER:
                            image.setPos((lineWidthMax - width) / 2,
                                    calLineYPos(lineIndex));
                            for (int i = 0; i < lineOccupy; i++) {
                                genPageContent.append("\n");
                                lineIndex++;
                            }

                            break;

                        case ALIGN.INLINE:
                            String prefix = createPrefix(width);
                            float preFixWidth = tp.measureText(prefix);
                            float textWidth = strLine == null ? 0 : tp
                                    .measureText(strLine);
                            if (preFixWidth + textWidth > lineWidthMax) {
                                // image wait to processing
                                if (strLine != null) {
                                    // When the text and spaces don't fit, the text is closed as a
                                    // line and the image is retried on the next pass against an
                                    // empty line.
                                    genPageContent.append(strLine);
                                }
                                genPageContent.append('\n');
                                strLine = null;

                                lineIndex++;
                                isWaiting = true;
                            } else {
                                // The image top is at the current line and lineOccupy-1 blank
                                // lines come first, so the text and spaces land on the image's
                                // bottom line; invalidWidth leaves that line open for the
                                // following text.
                                image.setPos(textWidth,
                                        calLineYPos(lineIndex));
                                for (int i = 0; i < lineOccupy - 1; i++) {
                                    genPageContent.append("\n");
                                    lineIndex++;
                                }

                                if (strLine != null) {
                                    genPageContent.append(strLine);
                                }
                                genPageContent.append(createPrefix(width));
                                invalidWidth = preFixWidth + textWidth;
                                strLine = null;
                                isWaiting = false;
                            }

                            break;

                        case ALIGN.FLOAT_RIGHT:
                            prefix = createPrefix(width);
                            preFixWidth = tp.measureText(prefix);
                            textWidth = (strLine == null) ? 0 : tp
                                    .measureText(strLine);

                            // When they don't fit, the text stays on an open line, and isNeedChars
                            // makes the next pass fill the rest of it before the image is retried.
                            if (preFixWidth + textWidth > lineWidthMax) {
                                if (strLine != null) {
                                    genPageContent.append(strLine);
                                }

                                strLine = null;
                                invalidWidth = textWidth;
                                isWaiting = true;
                                isNeedChars = true;
                            } else {
                                // frameWidth narrows the rest of the current line and the lines
                                // below it, lineOccupy lines in all, so text runs beside the
                                // image.
                                image.setPos(lineWidthMax - preFixWidth,
                                        calLineYPos(lineIndex));

                                if (strLine != null) {
                                    genPageContent.append(strLine);
                                }
                                invalidWidth = textWidth;
                                frameLines = lineOccupy - 1;
                                frameWidth = preFixWidth;
                                strLine = null;
                                isWaiting = false;
                            }

                            break;
                        case ALIGN.FLOAT_LEFT:
                            prefix = createPrefix(width);
                            preFixWidth = tp.measureText(prefix);
                            textWidth = (strLine == null) ? 0 : tp
                                    .measureText(strLine);

                            // A left float is placed only at the start of a line; pending text is
                            // finished first through isNeedChars. Once placed, frameFixed spaces
                            // go before the next lineOccupy lines, which frameWidth also narrows.
                            if (strLine == null) {
                                image.setPos(0, calLineYPos(lineIndex));
                                invalidWidth = textWidth;
                                frameLines = lineOccupy - 1;
                                prefixLines = lineOccupy; // set the left line
                                frameWidth = preFixWidth;
                                frameFixed = prefix;
                                isWaiting = false;
                                isNeedChars = false;
                            } else {
                                if (strLine != null) {
                                    genPageContent.append(strLine);
                                }
                                strLine = null;
                                invalidWidth = textWidth;
                                isWaiting = true;
                                isNeedChars = true;
                            }

                            break;
                        }

                        // Only a placed image joins the page's list; an image that is waiting
                        // stays pending.
                        if (!isWaiting) {
                            imageList.add(image);
                            isHasImage = false;
                            image = null;
                        }
                    }
                } else {
                    isHasImage = false;
                }
            }

            if ((!isHasImage || isNeedChars) && strLine != null) {
                // Lines beside a left float begin with its spaces; after prefixLines runs out, the
                // prefix is dropped.
                if (prefixLines > 0 && frameFixed != null) {
                    genPageContent.append(frameFixed);
                    prefixLines--;
                } else {
                    frameFixed = null;
                }

                genPageContent.append(strLine);
                if ((lineIndex + 1) < lineMax) { // make sure it won't out of
                                                 // page bound
                    genPageContent.append('\n');
                }

                strLine = null;
                isNeedChars = false;
                lineIndex++;
            }

            // A page closes when it is full, or when the text is used up and no image is pending.
            // Its number equals the index it is stored at, its image list is a copy so that
            // clearing the working list leaves it intact, and rawOffSet moves to the next page's
            // first character.
            if (lineIndex >= lineMax || (bookText.length() == 0 && !isHasImage)) {

                PageInfo page = new PageInfo(genPageContent.toString(),
                        mPageList.size(), rawOffSet);
                if (!imageList.isEmpty()) {
                    ArrayList<ImageInfo> list = (ArrayList<ImageInfo>) imageList
                            .clone();
                    page.setImageList(list);
                    imageList.clear();
                }

                mPageList.add(page);
                mLineCount = lineIndex;
                lineIndex = 0;
                genPageContent.delete(0, genPageContent.length());
                rawOffSet = cursor;
            }

        }

        System.gc();

        return true;
    }

    /**
     * Must be set before buildInfo, which converts image heights to lines with it.
     */
    public void setLineHeight(float LineHeight) {
        this.mLineHeight = LineHeight;
    }

    /**
     * Replaces any earlier class map; the new map applies to images parsed afterwards.
     */
    public void setCssContent(String c) {
        parseCSS(c);
    }

    public int getLineCount() {
        return this.mLineCount;
    }

}
