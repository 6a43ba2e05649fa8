/*
 * Turns editor SDK values into JS-facing ones and saves bitmaps for a uni-app bridge. A lazily
 * created shared instance holds a document directory set by setPath, and jsImage later uses that
 * directory as the root when it saves bitmaps. The other methods keep no state: one turns a
 * generate result into a JSON object, one cuts a file name out of a path, and the hy* methods map
 * small JS indexes to SDK integers, giving -1 for anything unmapped.
 */
package com.garviren.tencentugc;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RYUGCEditorDataModel {

  public static RYUGCEditorDataModel instance;
  private String mDocPath;

  /**
   * Created on the first call and returned to every later caller.
   */
  public static RYUGCEditorDataModel getInstance(){
    if(null == instance){
      instance = new RYUGCEditorDataModel();
    }
    return instance;
  }
  /**
   * Creates the directory and any missing parents when absent; it should run before jsImage, which
   * prefixes every saved path with mDocPath.
   */
  public void setPath(String path){
    mDocPath = path;
    File saveDir = new File(mDocPath);

    if (!saveDir.exists()){
      saveDir.mkdirs();
    }
  }

  public JSONObject jsGenerateResult(TXVideoEditConstants.TXGenerateResult result){
    JSONObject output = new JSONObject();
    // A null result yields an empty object rather than null.
    if(result == null){
      return output;
    }
    output.put("retCode", result.retCode);
    output.put("descMsg", result.descMsg);
    return output;
  }
  /**
   * Returns the part between the last slash and the last dot, e.g. "/a/b/clip.mp4" gives "clip".
   * Returns null if either character is absent or the last dot comes before the last slash, as in
   * "a.b/c".
   */
  public String getFileName(String path) {
    int start = path.lastIndexOf("/");
    int end = path.lastIndexOf(".");
    if (start != -1 && end > start) {
      return path.substring(start + 1, end);
    } else {
      return null;
    }
  }

  /**
   * Writes the bitmap to mDocPath plus "/" plus path and replaces any file already there. For
   * example, "covers/a.jpg" is saved under the document directory's covers folder, which is
   * created if needed, and the method returns "_doc/covers/a.jpg". An IOException gives an empty
   * string.
   */
  public String jsImage(Bitmap bitmap, String path){
    String filePath = mDocPath + "/" + path;

    File saveFile = new File(filePath);
    File dirFile = saveFile.getParentFile();
    if(!dirFile.exists()){
      dirFile.mkdirs();
    }

    if (saveFile.exists()){
      saveFile.delete();
    }


    FileOutputStream fo = null;
    try {
      fo = new FileOutputStream(saveFile);
      // The format comes from the text after the last dot and is matched without regard to case;
      // jpeg and jpg give JPEG, and any other extension PNG.
      String format = path.substring(path.lastIndexOf(".") + 1);

      Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
      if(format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg")){
        compressFormat = Bitmap.CompressFormat.JPEG;
      }
      // Quality is 100, and PNG, being lossless, ignores it.
      bitmap.compress(compressFormat, 100, fo);
      fo.flush();
      fo.close();
      return "_doc/" + path;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fo != null) {
        try { fo.close(); } catch (IOException e) { e.printStackTrace(); }
      }
    }
    return "";
  }

  /**
   * Maps 0 to 1 and 1 to 2; every other input gives -1.
   */
  public int hyVideoRenderMode(int i) {
    int type = -1;
    switch (i){
      case 0:
        type = 1;
        break;
      case 1:
        type = 2;
        break;
    }
    return type;
  }

  /**
   * Inputs 0 to 3 are reordered to 3, 2, 0, 1, e.g. 2 gives 0; 4 to 10 pass through unchanged;
   * anything else gives -1.
   */
  public int hyEffectType(int i) {
    int type = -1;
    switch (i){
      case 0:
        type = 3;
        break;
      case 1:
        type = 2;
        break;
      case 2:
        type = 0;
        break;
      case 3:
        type = 1;
        break;

      case 4:
        type = 4;
        break;
      case 5:
        type = 5;
        break;
      case 6:
        type = 6;
        break;
      case 7:
        type = 7;
        break;

      case 8:
        type = 8;
        break;
      case 9:
        type = 9;
        break;
      case 10:
        type = 10;
        break;
    }
    return type;
  }

  /**
   * Inputs 0 to 5 map in turn to 1, 2, 4, 5, 3, 6, e.g. 4 gives 3; anything else gives -1.
   */
  public int hyTransitionType(int i) {
    int type = -1;
    switch (i){
      case 0:
        type = 1;
        break;
      case 1:
        type = 2;
        break;
      case 2:
        type = 4;
        break;
      case 3:
        type = 5;
        break;
      case 4:
        type = 3;
        break;
      case 5:
        type = 6;
        break;
    }
    return type;
  }

  /**
   * Inputs 0 to 3 pass through unchanged, and anything else gives -1.
   */
  public int hyVideoCompressed(int i) {
    int type = -1;
    switch (i){
      case 0:
        type = 0;
        break;
      case 1:
        type = 1;
        break;
      case 2:
        type = 2;
        break;
      case 3:
        type = 3;
        break;
    }
    return type;
  }
}
