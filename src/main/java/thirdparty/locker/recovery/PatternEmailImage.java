/*
 * Draws a pattern lock on a square bitmap of the given side and saves it as a PNG under the app's
 * private files directory. The pattern digits are mapped to cells 1–9 of a 3×3 grid. Unused cells
 * get small gray dots, and used cells are joined in order by green lines and circles. Each used
 * cell is then numbered by its position in the pattern. The saved file's absolute path is
 * returned, or null if setting up the file fails.
 */
package thirdparty.locker.recovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import wolf.turbo.maxboost.security.booster.R;

/**
 * 由密码生成图片并存放在手机中，面板之称系在九个点的坐标中
 */

public class PatternEmailImage {
    /**
     * 根据密码生成图片，并将图片保存到patterns目录下
     */
    public static String createImageForEmail(Context context, char[] cs, int size) {
        //密码转化为数字，将图片分为九个区域，用数字1-9表示九个区域，九个区域的划分以9个点坐标为准
        List<Integer> numberList = toNumberList(cs);

        int[] pixels = new int[size * size];
        for (int i = 0; i < size * size; i++) {
            pixels[i] = R.color.com_facebook_blue;
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint numberPaint = new Paint();
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextSize(40);
        numberPaint.setTextAlign(Paint.Align.CENTER);

        Paint pathPaint = new Paint();
        int color = context.getResources().getColor(R.color.main_green);
        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(10);

        Paint noPointPaint = new Paint();
        noPointPaint.setColor(Color.LTGRAY);

        int[] lastPoint = new int[2];
        List<Integer> notUsed = complementOf(numberList);
        for (Integer num : notUsed) {
            // Cell centre: for size 300 and cell 5, the column is (4 % 3) = 1, so cx = 1*300/3 +
            // 50 = 150; the row is 4/3 = 1, so cy = 150. Multiplication comes before division, so
            // the column is scaled before dividing by 3.
            int cx = ((num - 1) % 3) * size / 3 + size / 3 / 2;
            int cy = ((num - 1) / 3) * size / 3 + size / 3 / 2;
            canvas.drawCircle(cx, cy, 20, noPointPaint);
        }

        int index = 1;
        int radius = 40;
        for (Integer num : numberList) {
            int cx = ((num - 1) % 3) * size / 3 + size / 3 / 2;
            int cy = ((num - 1) / 3) * size / 3 + size / 3 / 2;
            // A line is drawn only from the second point onward, from the previous centre to this
            // one.
            if (index > 1) {
                canvas.drawLine(lastPoint[0], lastPoint[1], cx, cy, pathPaint);
            }
            canvas.drawCircle(cx, cy, radius, pathPaint);

            lastPoint[0] = cx;
            lastPoint[1] = cy;
            index += 1;
        }
        // Numbers are drawn in a second pass so that no later line or circle paints over them.
        index = 1;
        String posStr = "";
        for (Integer num : numberList) {
            int cx = ((num - 1) % 3) * size / 3;
            cx += size / 3 / 2;
            int cy = ((num - 1) / 3) * size / 3;
            cy += size / 3 / 2;
            // Adding a third of the text height lowers the baseline so the digit sits roughly
            // centred on the circle.
            canvas.drawText(String.valueOf(index), cx, cy + (numberPaint.descent() - numberPaint.ascent()) / 3, numberPaint);
            posStr += "-" + cx + "," + cy + "-";
            index++;
        }
        canvas.save();
        canvas.restore();
        // The current time in milliseconds names the file, so repeated calls normally write new
        // files.
        return saveBitmap(context, bitmap, String.valueOf(System.currentTimeMillis()));
    }

    private static String saveBitmap(Context context, Bitmap bitmap, String name) {
        File file = null;
        try {
            // Opening and closing a private file named "files" makes sure the app's files
            // directory exists before its path is used.
            context.openFileOutput("files", Context.MODE_PRIVATE).close();

            String path = getFilesDirPath(context);
            File dirs = new File(path + "/patterns/");

            if (!dirs.exists()) {
                // mkdir creates only one level, which is enough because the files directory
                // already exists.
                dirs.mkdir();
            }
            try {
                // 在指定的文件夹中创建文件
                file = new File(getFilesDirPath(context) + "/patterns/", "ZZ" + name + ".png");
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value 90 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                    fout.flush();
                } finally {
                    fout.close();
                }

                Log.d("pwd", "file path is: " + file.getPath());
            } catch (Exception e) {
                // A write failure is only logged. The path is still returned below, because file
                // is assigned before the write.
                e.printStackTrace();
            }

            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each digit character becomes a cell number one higher, so the pattern "048" gives [1, 5, 9].
     * A non-digit character throws NumberFormatException, which is not caught here.
     */
    private static List<Integer> toNumberList(char[] cs) {
        List<Integer> result = new ArrayList<Integer>();
        for (char c : cs) {
            int num = Integer.parseInt(String.valueOf(c));
            result.add(num + 1);
        }
        return result;
    }

    /**
     * Lists cells 1–9 missing from the pattern in ascending order. For example, [1, 5, 9] gives
     * [2, 3, 4, 6, 7, 8].
     */
    private static List<Integer> complementOf(List<Integer> numberList) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 1; i <= 9; i++) {
            if (!numberList.contains(i)) {
                result.add(i);
            }
        }
        return result;
    }

    private static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
