/*
 * Shared helper for the video info reader: it keeps the document directory, derives a base file
 * name from a video path, saves bitmaps under that directory and builds the JSON video summary,
 * saving the cover frame along the way. setPath must run before jsImage or jsVideoInfo write
 * anything.
 */
package com.garviren.tencentugc;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RYVideoInfoReaderDataModel
{
    public static RYVideoInfoReaderDataModel instance = null;

    private String mDocPath;

    //获取单例对象的方法
    public static RYVideoInfoReaderDataModel getInstance()
    {
        //如果单例对象为空，则新建对象
        if(instance == null) instance = new RYVideoInfoReaderDataModel();
        //返回单例对象的实例
        return instance;
    }

    /**
     * Stores the directory and creates it with any missing parents when absent.
     */
    public void setPath(String path)
    {
        mDocPath = path;
        File docPath = new File(mDocPath);

        //如果文件路径（mDocPath）不存在，新建一个文件夹（mkdirs）
        if(!docPath.exists()) docPath.mkdirs();
    }

    /**
     * Copies the numeric fields of info unchanged and replaces the cover bitmap with a saved file
     * path; with no cover bitmap, or a failed write, coverImage is an empty string.
     */
    JSONObject jsVideoInfo(TXVideoEditConstants.TXVideoInfo info, String videoPath)
    {
        // May be null for a path lacking a slash or an extension; string joining then writes null,
        // giving tencentVideoInfoReader/null.png.
        String fileName = getFileName(videoPath);
        String outfilePath = "";
        if(info.coverImage != null)
        {
            outfilePath = "tencentVideoInfoReader/"+fileName+".png";
            outfilePath = jsImage(info.coverImage, outfilePath);
        }

        JSONObject obj = new JSONObject();
        obj.put("coverImage" , outfilePath);
        obj.put("duration" , info.duration);
        obj.put("fileSize" , info.fileSize);
        obj.put("fps" , info.fps);
        obj.put("bitrate" , info.bitrate);
        obj.put("audioSampleRate" , info.audioSampleRate);
        obj.put("width" , info.width);
        obj.put("height" , info.height);

        return obj;
    }

    /**
     * Returns the text between the last "/" and the last ".". For example, "/a/b/clip.mp4" gives
     * "clip". It returns null if either is missing or the last dot comes before the last slash,
     * as in "/a.b/clip".
     */
    public String getFileName(String videoPath)
    {
        int i = videoPath.lastIndexOf("/");
        int j = videoPath.lastIndexOf(".");
        if (i != -1 && j > i)
        {
            String str = videoPath.substring(i + 1, j);
            return str;
        }

        return null;
    }

    /**
     * Writes to mDocPath/outfile, creating parent folders and replacing an existing file, and
     * returns _doc/outfile on success or an empty string after an I/O error; for example
     * tencentVideoInfoReader/clip.png gives _doc/tencentVideoInfoReader/clip.png.
     */
    public String jsImage(Bitmap bitmap, String outfile)
    {
        String outfilePath = mDocPath + "/" + outfile;
        File file = new File(outfilePath);
        File parent = file.getParentFile();
        if(!parent.exists())  parent.mkdirs();
        if(file.exists()) file.delete();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            String type = outfile.substring(outfile.lastIndexOf(".") + 1);
            // jpeg and jpg give JPEG, and any other extension PNG
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            if(type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg")) format = Bitmap.CompressFormat.JPEG;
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


}
