/*
 * Process-wide helper that keeps a document directory, turns a recording result into a JSON
 * object, writes bitmaps as image files under that directory, and translates small integer option
 * codes into other integers through fixed switch tables. The single instance is shared through
 * getInstance, so setPath must run before jsImage, because the output path is built from the
 * stored directory. Each translation method returns the mapped value for a listed code and a
 * sentinel for any other code.
 */
package com.garviren.tencentugc;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXRecordCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RYUGCRecordDataModel
{
    /**
     * Lazily created shared instance; every caller of getInstance sees the same mDocPath.
     */
    public static RYUGCRecordDataModel instance = null;

    /**
     * Absolute directory set by setPath; jsImage puts every output file under it.
     */
    private String mDocPath;

    //获取单例对象的方法
    public static RYUGCRecordDataModel getInstance()
    {
        //如果单例对象为空，则新建对象
        if(instance == null) instance = new RYUGCRecordDataModel();
        //返回单例对象的实例
        return instance;
    }

    /**
     * Stores the directory and creates it, with any missing parents, when absent; a later call
     * replaces the directory for all users of the singleton.
     */
    public void setPath(String path)
    {
        mDocPath = path;
        File docPath = new File(mDocPath);

        //如果文件路径（mDocPath）不存在，新建一个文件夹（mkdirs）
        if(!docPath.exists()) docPath.mkdirs();
    }

    /**
     * Copies the four result fields under the same names, so the JS side gets retCode, descMsg,
     * videoPath and coverPath unchanged.
     */
    public JSONObject jsRecordResult(TXRecordCommon.TXRecordResult result)
    {
        JSONObject obj = new JSONObject();
        obj.put("retCode" , result.retCode);
        obj.put("descMsg" , result.descMsg);
        obj.put("videoPath" , result.videoPath);
        obj.put("coverPath" , result.coverPath);
        return obj;
    }

    /**
     * Writes the bitmap to mDocPath/outfile and returns it as a path starting with _doc/, so
     * outfile shot/a.jpg gives _doc/shot/a.jpg; after an I/O error it returns an empty string.
     */
    public String jsImage(Bitmap bitmap, String outfile)
    {
        String outfilePath = mDocPath + "/" + outfile;
        File file = new File(outfilePath);
        File parent = file.getParentFile();
        // Creates the folders named inside outfile so the stream can be opened, then removes an
        // existing file so the new image replaces it.
        if(!parent.exists())  parent.mkdirs();
        if(file.exists()) file.delete();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The format is taken from the text after the last dot, compared ignoring case: "jpeg"
            // and "jpg" give JPEG, and any other extension PNG.
            String type = outfile.substring(outfile.lastIndexOf(".") + 1);
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if(type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg")) format = Bitmap.CompressFormat.JPEG;
            // Quality 100 is passed for both formats; Android ignores the quality value for PNG.
            bitmap.compress(format, 100, fos);
            fos.flush();
            fos.close();
            return "_doc/" + outfile;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        return "";
    }

    /**
     * Maps codes 0 to 3 onto 0, 2, 3 and 4, so code 1 yields 2 and the value 1 is never returned;
     * any other code gives -911.
     */
    public int hyVideoResolution(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 3;
                break;
            case 3:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Codes 0 to 4 pass through unchanged; the switch only serves to turn other codes into -911.
     */
    public int hyVideoRecordSpeed(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Swaps 0 and 1 (0 gives 1, 1 gives 0) and passes 2 to 4 through; other codes give -911.
     */
    public int hyVideoAspectRatio(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 1;
                break;
            case 1:
                result = 0;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Accepts only 0, 1 and 2, returned as is; any other code gives -911.
     */
    public int hyBeautyStyle(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
        }
        return result;
    }

    /**
     * Unlike the other tables the fallback here is -1. Codes 0 to 4 pass through and from 5 up
     * each code moves up by one, so 5 gives 6 and 10 gives 11, and 5 is never produced.
     */
    public int hyVoiceChangerType(int code)
    {
        int result = -1;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 4;
                break;
            case 5:
                result = 6;
                break;
            case 6:
                result = 7;
                break;
            case 7:
                result = 8;
                break;
            case 8:
                result = 9;
                break;
            case 9:
                result = 10;
                break;
            case 10:
                result = 11;
                break;
        }

        return result;
    }

    /**
     * Codes 0 to 7 pass through; anything else gives -911.
     */
    public int hyVoiceReverbType(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 4;
                break;
            case 5:
                result = 5;
                break;
            case 6:
                result = 6;
                break;
            case 7:
                result = 7;
                break;
        }

        return result;
    }

    /**
     * Maps 0, 1 and 2 onto 0, 2 and 3; other codes give -911.
     */
    public int hyVideoQuality(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 3;
                break;
        }
        return result;
    }

    /**
     * Code n from 0 to 3 gives n times 90, so 3 gives 270; other codes give -911.
     */
    public int hyRenderRotation(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 90;
                break;
            case 2:
                result = 180;
                break;
            case 3:
                result = 270;
                break;
        }
        return result;
    }

    /**
     * Picks one of five fixed values by index, 0 giving 8000 and 4 giving 48000; other codes give
     * -911.
     */
    public int hyAudioSampleRate(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 8000;
                break;
            case 1:
                result = 16000;
                break;
            case 2:
                result = 32000;
                break;
            case 3:
                result = 44100;
                break;
            case 4:
                result = 48000;
                break;
        }
        return result;
    }

    /**
     * Accepts 0 and 1 unchanged; other codes give -911.
     */
    public int hyVideoRenderMode(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Accepts 0 to 3 unchanged; other codes give -911.
     */
    public int hyVideoHomeOrientation(int code)
    {
        int result = -911;
        switch(code)
        {
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            case 3:
                result = 3;
                break;
        }
        return result;
    }
}
