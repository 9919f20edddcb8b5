/*
 * Downloads an image on a worker thread, saves it to a fixed splash file on external storage and
 * hands a stream over the saved file to a callback. The callback runs on the thread that called
 * loadDrawable. loadImageFromUrl fetches the URL and uses readAsFile to copy the download and
 * close it, then reopens the saved file.
 */
package cn.prisator.app.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import cn.prisator.app.MetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageLoader {

    public interface ImageCallback {
        public void imageLoaded(InputStream inputStream, String imageUrl);
    }

	@SuppressLint("HandlerLeak")
	public Drawable loadDrawable(final String imageUrl,final ImageCallback imageCallback
                                    ) {
            // The Handler is bound to the caller's Looper, so imageLoaded runs on that thread; the
            // stream it receives can be null when fetching failed.
            final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((InputStream)message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
                InputStream inputStream = loadImageFromUrl(imageUrl);
				Message message = handler.obtainMessage(0, inputStream);
				handler.sendMessage(message);
			}
		}.start();
		// Always returns null; the image arrives only through the callback.
		return null;
	}
	
	//通过一个网络URL获取inputStream
    public static InputStream loadImageFromUrl(String url) {
        URL imageUrl;
        InputStream inputStream = null;
        // Malformed URLs and I/O errors are printed and leave inputStream null.
        try {
            imageUrl = new URL(url);
            inputStream = (InputStream) imageUrl.getContent();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        System.out.println("PRISATOR|11:"+inputStream);
        
        //保存InputStream到sdcard
        String fileName = "prisator_splash_image.png";
        // Every call writes the same file name, so each download replaces the previous one
        // whatever its URL.
        File file = new File(MetaData.getInstance().getSDPATH()+"prisator/splash"+"/"+fileName);
        // If saving throws, the stack trace is printed and the method returns the stream it held
        // before reopening.
        try {
			readAsFile(inputStream, file);
			// 写文件已读完并关闭了下载的流，回调拿到的是保存下来的文件
			inputStream = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return inputStream;
    }

    //把InputStream写入文件，写完或出错后关闭两端
    public static void readAsFile(InputStream inStream, File file) throws Exception {
        FileOutputStream outStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1. The finally block closes the
            // output and, when present, the input, even after an error.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            outStream.close();
            if (inStream != null) {
                inStream.close();
            }
        }
    }
    
}
