/*
 * Builds and checks files and directories under the primary external storage root. That root is
 * kept in SDPATH with a trailing separator, so callers append relative paths directly.
 * toSDfromInputSteam creates the directory and file through createSDdir and creatSDFile, then
 * copies a stream into the file; readFile opens an existing file for reading. The private helpers
 * create a file under a Shoujikong folder and fall back to sibling storage directories when the
 * primary one fails.
 */
package cn.prisator.app.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class MySDCard {

	/**
	 * SDCard的目录路径功能
	 */
	private String SDPATH;

	public String getSDPath() {
		return SDPATH;
	}

	/**
	 * The storage root is read once here, so this instance does not see later changes to mounted
	 * storage.
	 */
	public MySDCard() {
		// 得到当前外部存储设备的目录
		// （/SDCARD）
		SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// The result of createNewFile is ignored, so an existing file is returned as it is.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 */
	public File createSDdir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdirs creates any missing parents; its result is ignored, so an existing directory is
		// fine.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 判断文件是否存在,是否存在返回true,否则返回false
	 * 
	 * @param fileName
	 */
	public boolean isFileExist(String fileName) {
		// Unlike isDirExist, the name is resolved inside a mindatong subfolder of the storage
		// root.
		File file = new File(SDPATH + "mindatong/" + fileName);
		return file.exists();
	}

	/**
	 * 判断目录是否存在,是否存在返回true,否则返回false
	 * 
	 * @param pathName
	 */
	public boolean isDirExist(String pathName) {
		File dir = new File(SDPATH + pathName);
		return dir.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File toSDfromInputSteam(String fileName, String sdPath,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			createSDdir(sdPath);
			// sdPath is joined to fileName without a separator, so it should end in one: "dir/"
			// and "a.txt" give "dir/a.txt".
			file = creatSDFile(sdPath + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int temp;
			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// 写入失败时返回null，不把不完整的文件当作成功
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	// 文件不存在时返回null
	public BufferedReader readFile(String fileName, String dirName)
			throws FileNotFoundException {
		BufferedReader bufReader = null;
		// dirName is joined the same way and needs a trailing separator; the caller must close the
		// returned reader.
		String flp = getSDPath() + dirName + fileName;
		File file = new File(flp);
		if (!file.exists())
			return bufReader;
		FileInputStream inStream = new FileInputStream(flp);
		InputStreamReader inReader = new InputStreamReader(inStream);
		bufReader = new BufferedReader(inReader);
		return bufReader;
	}

	private File createExternalSDCardDirectoryFile(String filename) {
		File sdCardDir = Environment.getExternalStorageDirectory();
		File file = new File(sdCardDir.getPath() + "/Shoujikong/" + filename);

		try {
			// 真正创建文件的是这里，不过里面需要异常处理
			file.createNewFile();
			System.out.println("debug::我创建成功了");
		} catch (IOException e) {
			System.out.println("debug::我失败了，但是我进入了循环了");
			e.printStackTrace();
			// When creation fails, the same relative path is tried under the sibling directories
			// of the storage root.
			file = getExternalSDCardDirectory(filename);
		}
		return file;// 返回已经创建好的文件对象
	}

	/*
	 * 此方法目的是找出存在外部sdcard的路径。 外部sdcard 一般为size较小，本方法中我假设非模拟路径
	 * 就为外部sdcard，请注意这一点。
	 */
	private File getExternalSDCardDirectory(String filename) {
		File fullFileName = null;
		File sdCardDir = Environment.getExternalStorageDirectory();

		// 由下面这个方法可以得到parent path：/mnt 表示当前目录路径的上一级目录路径
		File parentDir = sdCardDir.getParentFile();
		File[] list = parentDir.listFiles();

		for (File file : list) {
			try {
				// fullFileName is assigned before each attempt, so if no directory works, the last
				// candidate tried is returned without having been created.
				fullFileName = new File(file.getPath() + "/Shoujikong/" + filename);
				fullFileName.createNewFile();// 此处需要异常处理
				System.out.println("debug::我终于成功了");
				break;// 一旦正确，我们就退出循环
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return fullFileName;// 返回文件对象
	}

}
