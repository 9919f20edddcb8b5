/*
 * Uploads a bitmap as the current user's avatar and reloads a WebView when the server answers.
 * uploadFile checks connectivity with NetStatus and builds an HttpPost to an endpoint keyed by
 * User.getUserUid. It encodes the image as a Base64 JPEG form field, then hands the request to
 * HttpUtil.queryStringForPost with a reload callback.
 */
package cn.prisator.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;

import cn.prisator.app.user.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class UploadFileToPHP {
	
	public void uploadFile(Context context, Bitmap bitmap,final WebView  webview) throws IOException {
		
		//判断是否联网，没有联网不操作
	    NetStatus ne = new NetStatus(context);
		// When offline, the method returns without sending anything, and the WebView is not
		// reloaded.
		if(ne.GetNetStatus()){
		        
			//上传图片路径
			final HttpPost request = HttpUtil.getHttpPost("http://m.appserver.example/api/image/avatar/"+User.getUserUid());
	        //调试的时候使用
			System.out.println("PRISATOR|:"+"urlhttp://m.appserver.example/api/image/avatar/"+User.getUserUid());
	        
	        //在这里执行真正的上传动作
	        try {
	        	  
	        		   System.out.println("PRISATOR|:"+"进入上传函数");
	                  /*上传图片实际上是上传图片文件内容，
	                   不是上传文件路径,上传图片一般是把文件转换成字节二进制的数据
	                   */ 

	                   ByteArrayOutputStream bStream = new ByteArrayOutputStream();  
	                   // Quality 100 is the highest JPEG setting. The bytes are Base64 encoded
	                   // with DEFAULT flags, which insert line breaks, and sent as a UTF-8 form
	                   // body in the "photo" field.
	                   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);  
	                   bStream.flush();  
	                   bStream.close();  
	                   byte[] bytes = bStream.toByteArray();  
	                   byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
	                   String imageBase64 = new String(encode);
	                   System.out.println("PRISATOR|:"+"base64"+imageBase64);
	                   List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	                   BasicNameValuePair param = new BasicNameValuePair("photo", imageBase64);
	                   params.add(param);
	                   UrlEncodedFormEntity urlentity = new UrlEncodedFormEntity(params, "UTF-8");
	                   
	                   //实际发送数据
	                   request.setEntity(urlentity);
	       			
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        
	        
	               
	                HttpUtil.queryStringForPost(request, new HttpUtil.ResultCallback()
	                {
	                
	                	public void resultLoaded(String result) 
	                {
	                
	                	 
	                	//调试的时候使用
	    				System.out.println("PRISATOR|:"+"返回的结果"+result);
	    				// The current page is reloaded after any server reply; the result text is
	    				// only printed.
	    				webview.reload();
	                	
	                
	                }});
		}
		
	}
	
}
