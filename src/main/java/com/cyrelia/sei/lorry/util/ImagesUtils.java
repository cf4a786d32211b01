/*
 * Decodes image files into bitmaps whose longer side fits a given pixel bound, optionally rotates
 * them, and can write the result back over the source file. rotatePhoto reads only the image
 * bounds first, picks a power-of-two sample size, decodes, then rotates. writeToFile builds on it
 * and re-encodes as JPEG. scaleImg does the bounded decode without rotation, and readPictureDegree
 * turns the EXIF orientation tag into 0, 90, 180 or 270 degrees.
 */
package com.cyrelia.sei.lorry.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理
 */

public class ImagesUtils {
    /**
     * Log tag used by every log call in this class.
     */
    static String TAG = "TAG";


    /**
     *  旋转图片
     * @param path
     * @param bitmapDpi 原始图片清晰度【屏幕宽】
     * @param degree 旋转角度
     * @return
     */
    public static Bitmap rotatePhoto(String path, int degree, int bitmapDpi){

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bitmap;
        BitmapFactory.decodeFile(path,opts);
        int bitmapDpi_W_H = Math.max(opts.outHeight,opts.outWidth);
        if (bitmapDpi_W_H>bitmapDpi){
            opts.inSampleSize = 1;
            // Halves the longer side until it fits, doubling the sample size each time: a
            // 4000-pixel side with bitmapDpi 1080 goes to 2000, then 1000, giving inSampleSize 4.
            while (bitmapDpi_W_H>bitmapDpi){
                //计算缩小后的倍数
                opts.inSampleSize *=2;
                bitmapDpi_W_H/=2;
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path,opts);
            Log.d(TAG, "图片缩小");
        }else {
            // Images already within the bound are decoded at full size with no options.
            bitmap =  BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) { // the source does not decode
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree); //旋转
        // Builds a new bitmap through the rotation matrix with filtering; for 90 or 270 degrees,
        // width and height swap.
        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        return bitmap;
    }

    /**
     *
     * @param degree 角度
     * @param sourcePath
     * @param bitmapDpi
     */
    public static void writeToFile(int degree,String sourcePath,int bitmapDpi){
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(sourcePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Full-size decode of the source. It is kept as the output only when degree is 0 or
        // negative; otherwise rotatePhoto decodes the file again with the size bound.
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (degree>0){
            bitmap= rotatePhoto(sourcePath,degree,bitmapDpi);
        }
        // A source that does not decode is left as it is.
        if (bitmap == null) {
            return;
        }

        File file = new File(sourcePath);

            // The file is rewritten only if it still exists. Its old contents are deleted and the
            // bitmap is written back to the same path as JPEG at quality 100, whatever the source
            // format was.
            if (file.exists()) {
                if (file.delete()) { //先删除原来的文件
                    file = new File(sourcePath);
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    Log.d(TAG, "保存成功");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

    }


    /**
     * 缩放清晰度
     * @param sourcePath
     * @param bitmapDpi
     * @return
     */
    public static Bitmap scaleImg(String sourcePath ,int bitmapDpi){
        Bitmap bitmap = null;
        // A null or empty path returns null without touching the file system.
        if (sourcePath == null || sourcePath.equals("")){
            return null;
        }else{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(sourcePath,opts);
            int bitmapDpi_W_H = Math.max(opts.outHeight,opts.outWidth);
            // The sample size here is the plain integer ratio, not a power of two: 4000 over 1080
            // gives 3, which BitmapFactory rounds down to 2.
            if (bitmapDpi_W_H>bitmapDpi){
                //计算缩小后的倍数
                opts.inSampleSize = bitmapDpi_W_H/bitmapDpi;
                opts.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(sourcePath,opts);
                Log.d(TAG, "图片缩小");
            }else {
                bitmap =  BitmapFactory.decodeFile(sourcePath);
            }
        }

        return bitmap;
    }

    public static int readPictureDegree(String path) {

        Log.d(TAG, path);
        int degree  = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations map to an angle. Normal, missing, mirrored and
            // transposed orientations all give 0, as does an IOException while reading the tags.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, degree+"");
        return degree;

    }


}
