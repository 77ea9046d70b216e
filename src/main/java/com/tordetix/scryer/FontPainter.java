/*
 * Renders text to raw pixel data with one shared Paint. setFont rebuilds that paint only when the
 * name or size changes, and caches asset typefaces by name. getTextSize and drawText measure or
 * draw with whatever paint is current. The static block installs a 24-pixel default, so measuring
 * works before any setFont call.
 */
package com.tordetix.scryer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Map;

public class FontPainter {
    private static Map<String,Typeface> typefaceCache=new Hashtable<String,Typeface>();
    private static Paint paint=null;
    private static String fontName=null;
    private static int fontSize=0;
    static {
        setFont(null, 24);
    }
    public static void setFont(String fontName,int fontSize){
        // String.valueOf maps null to a comparable string, so calling setFont(null,24) a second
        // time keeps the current paint.
        if (!String.valueOf(FontPainter.fontName).equals(String.valueOf(fontName))||FontPainter.fontSize!=fontSize){
            FontPainter.fontName=fontName;
            FontPainter.fontSize=fontSize;
            paint=new Paint();
            paint.setColor(0xFFffffff);
            paint.setTextSize(FontPainter.fontSize);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);
            // A non-null name is loaded as an asset from Platform.mainActivity, which must be set
            // by then. A failed load is logged, falls back to the default typeface and is not
            // cached.
            if (FontPainter.fontName!=null&&FontPainter.fontName.toLowerCase().endsWith("")){
                try {
                    Typeface typeFace=typefaceCache.get(FontPainter.fontName);
                    if (typeFace==null){
                        typeFace=Typeface.createFromAsset(Platform.mainActivity.getAssets(),FontPainter.fontName);
                        typefaceCache.put(FontPainter.fontName, typeFace);
                    }
                    paint.setTypeface(typeFace);
                } catch (Exception e){
                    Log.e("Scryer", "error to create ttf type face: "+FontPainter.fontName);
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                }
            } else if (FontPainter.fontName!=null){
                paint.setTypeface(Typeface.create(FontPainter.fontName, Typeface.NORMAL));
            } else {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
        }
    }
    
    public static int[] getTextSize(String text){
        Rect bounds=new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Width is bounds.left plus bounds.right, so 2 and 50 give 52. Height is the font size,
        // not the glyph bounds.
        int[] size=new int[]{
            bounds.left+bounds.right,
            fontSize
        };
        // Empty text, for example, measures zero width, so it gets half the font size instead: 12
        // at size 24.
        if (size[0]<=0){
            size[0]=fontSize/2;
        }
        return size;
    }
    
    public static Object[] drawText(String text){
        Rect bounds=new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Paint.FontMetricsInt fm=paint.getFontMetricsInt();
        int[] size=new int[]{
            bounds.left+bounds.right,
            fontSize
        };
        // This fallback also keeps createBitmap from receiving a zero width.
        if (size[0]<=0){
            size[0]=fontSize/2;
        }
        Bitmap bitmap=Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        // vertically center the glyphs inside a fontSize-high bitmap
        int offset=(-fm.ascent+fm.descent-fontSize)/2;
        // With ascent -22, descent 6 and size 24, the offset is (22+6-24)/2 = 2, so the baseline
        // lands at y 20.
        canvas.drawText(text, 0, -fm.ascent-offset, paint);
        
        // Four bytes per ARGB_8888 pixel. The result pairs int[]{width,height} with these bytes.
        byte[] pixels=new byte[size[0]*size[1]*4];
        ByteBuffer buf = ByteBuffer.wrap(pixels);
        buf.order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(buf);
        
        return new Object[]{
           size,pixels
        };
    }
}
