/*
 * Holds the joiner's document directory in a lazily created shared instance and converts between
 * JS and joiner SDK values. Results become {retCode, descMsg} objects, and JS indexes map to SDK
 * integers, with -911 for any unmapped input.
 */
package com.garviren.tencentugc;

import com.alibaba.fastjson.JSONObject;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.File;

public class RYUGCJoinerDataModel {

  public static RYUGCJoinerDataModel instance;
  private String mDocPath;
  public static RYUGCJoinerDataModel getInstance(){
    if(null == instance){
      instance = new RYUGCJoinerDataModel();
    }
    return instance;
  }
  public void setPath(String path){
    mDocPath = path;
    File saveDir = new File(mDocPath);

    if (!saveDir.exists()){
      saveDir.mkdirs();
    }
  }

  public JSONObject jsJoinerResult(TXVideoEditConstants.TXJoinerResult result){
    JSONObject output = new JSONObject();
    // A null result gives an empty object.
    if(result == null){
      return output;
    }
    output.put("retCode", result.retCode);
    output.put("descMsg", result.descMsg);
    return output;
  }
  /**
   * Maps 0 to 1 and 1 to 2; anything else gives -911.
   */
  public int hyPreviewRenderMode(final int i){
    int j = -911;
    switch (i){
      case 0:
        j = 1;
        break;
      case 1:
        j = 2;
        break;
    }
    return j;
  }

  /**
   * 0 to 3 pass through unchanged. Anything else gives -911.
   */
  public int hyVideoCompressed(int i) {
    int j = -911;
    switch (i){
      case 0:
      case 1:
      case 2:
      case 3:
        j = i;
        break;
    }
    return j;
  }

}
