package com.galdelio.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * Image captcha: draws four random letters/digits over noise lines and keeps the code of the last
 * image, in lower case, for checking what the user typed.
 */
public class CaptchaGenerator {

    private static final char[] CHARS = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private static final int WIDTH = 100;
    private static final int HEIGHT = 40;
    private static final int CODE_LENGTH = 4;
    private static final int LINE_COUNT = 3;
    private static final int FONT_SIZE = 26;

    private static CaptchaGenerator instance;

    private final Random random = new Random();
    private String code;

    public static CaptchaGenerator getInstance() {
        if (instance == null) {
            instance = new CaptchaGenerator();
        }
        return instance;
    }

    /**
     * A new image with a new code.
     */
    public Bitmap createImage() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            builder.append(CHARS[random.nextInt(CHARS.length)]);
        }
        String text = builder.toString();
        code = text.toLowerCase();

        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(FONT_SIZE);
        int step = WIDTH / (CODE_LENGTH + 1);
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            paint.setFakeBoldText(random.nextBoolean());
            paint.setTextSkewX(random.nextInt(11) / 10f - 0.5f);
            canvas.drawText(String.valueOf(text.charAt(i)), step / 2 + i * step + random.nextInt(step / 2),
                    HEIGHT / 2 + FONT_SIZE / 3 + random.nextInt(6) - 3, paint);
        }
        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(WIDTH), random.nextInt(HEIGHT), random.nextInt(WIDTH),
                    random.nextInt(HEIGHT), paint);
        }
        return bitmap;
    }

    /**
     * The code of the last image, in lower case; null before the first image.
     */
    public String getCode() {
        return code;
    }

    private int randomColor() {
        // Dark colours, so the text stands out from the white ground.
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
