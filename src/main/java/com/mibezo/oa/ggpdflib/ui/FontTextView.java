/*
 * Draws a text annotation inside a grey frame, with an optional user name right-aligned on an
 * extra line under the text. onMeasure adds that line to the bottom padding and widens the view to
 * fit the name; onDraw paints the name and the frame into the chopSize margin. convertToImageFile
 * renders the laid-out view to a PNG in the cache folder, with or without that margin.
 */
package com.mibezo.oa.ggpdflib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文字批注编辑框：文字下方署名，四周留出 chopSize 宽的编辑边框。点击编辑，长按删除。
 */
public class FontTextView extends TextView {

    public interface OnTextClickListener {
        void onTextEdit();

        void onTextDelete();
    }

    public final int chopSize;
    private final Paint framePaint = new Paint();
    private String userName;

    public FontTextView(Context context) {
        super(context);
        // Eight density-independent pixels in screen pixels; at density 2.0 this is 16.
        chopSize = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(chopSize, chopSize, chopSize, chopSize);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.GRAY);
    }

    public void setViewMaxWidth(int maxWidth) {
        setMaxWidth(maxWidth);
    }

    public void setViewMaxHeight(int maxHeight) {
        setMaxHeight(maxHeight);
    }

    public void setOnTextClickListener(final OnTextClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTextEdit();
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onTextDelete();
                return true;
            }
        });
    }

    /**
     * 设置文字；署名为 null 时只显示文字
     */
    public void setTextAndUserName(String txt, String userName) {
        this.userName = userName;
        setText(txt);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 署名占文字下方一行
        int nameLine = userName == null ? 0 : getLineHeight();
        // Padding is reset on every measure, so clearing the name drops the extra line again at
        // the next layout.
        setPadding(chopSize, chopSize, chopSize, chopSize + nameLine);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (userName != null) {
            int nameWidth = (int) getPaint().measureText(userName) + chopSize * 2;
            if (getMeasuredWidth() < nameWidth) {
                // Only ever widens: with a 120-pixel name and chopSize 16, any measured width
                // under 152 becomes 152.
                setMeasuredDimension(nameWidth, getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (userName != null) {
            float nameWidth = getPaint().measureText(userName);
            getPaint().setColor(getCurrentTextColor());
            // The baseline sits one descent above the bottom padding, so the name's lowest strokes
            // end at the frame margin.
            canvas.drawText(userName, getWidth() - chopSize - nameWidth,
                    getHeight() - chopSize - getPaint().descent(), getPaint());
        }
        // The frame runs through the middle of the chopSize margin, outside the text and the name.
        canvas.drawRect(chopSize / 2f, chopSize / 2f, getWidth() - chopSize / 2f,
                getHeight() - chopSize / 2f, framePaint);
    }

    /**
     * 把文字转为缓存目录中的 PNG 图片；withFrame 为 false 时去掉四周的编辑边框
     */
    public File convertToImageFile(boolean withFrame) {
        // Without the frame the crop drops chopSize on every side: a 200 by 100 view with chopSize
        // 16 gives a 168 by 68 image.
        int inset = withFrame ? 0 : chopSize;
        int width = getWidth() - inset * 2;
        int height = getHeight() - inset * 2;
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        Bitmap image = Bitmap.createBitmap(bitmap, inset, inset, width, height);
        File folder = new File(getContext().getCacheDir(), "gg_pdf_cache");
        folder.mkdirs();
        // The timestamp name means each call writes a new file; nothing here deletes earlier ones.
        File file = new File(folder, System.currentTimeMillis() + "_text.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
