/*
 * Keeps small per-user settings in a private SharedPreferences file and lays out the app's folders
 * on external storage. The account token is written and read through AESEncryptor with a fixed
 * seed while enableEncrypt is set. The download path lives in the same preferences file, so
 * clearToken wipes both. Each directory getter builds a path under getDefaultStorageDir and
 * creates the folder on demand, and createAppDir calls them in turn to check the tree. The
 * remaining helpers read a whole file into bytes, take the name part of a path and report free
 * external space.
 */
package com.brarirel.xrs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import com.brarirel.pdf.reader.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalStorage {
	  public final static String MY_PREFERENCES = "XRS_USER_PREFERENCES";
	  public final static String MY_ACCOUNT = "XRS_USER_ACCOUNT";	  
	  private static final String ENCRYPT_SEED = "ENCRYPT_SEED_PLACEHOLDER";
	  public static String appPrefix = "xrsbook";
	  /**
	   * Governs both directions: writeToken encrypts and getToken decrypts only while this is
	   * true, so a token saved under one setting is not readable under the other.
	   */
	  private static boolean enableEncrypt = true;
	  public static String getToken() throws Exception
	  {
		    String account = BaseApplication.getContext().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE).getString(MY_ACCOUNT, null);
		    // The result is null when no token has been written; decryption errors propagate to
		    // the caller as the declared Exception.
		    if (account != null)
		    {
		    	
		    	if (enableEncrypt)  account = AESEncryptor.decrypt(ENCRYPT_SEED, account);		    	
		    }
		    else
		    {
		    	account = null;
		    }
		   
		    return account;
	  }
	  
	  
	  public static boolean clearToken()
	  {
		 SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		 // clear() removes every key in XRS_USER_PREFERENCES, including download_storage_path, not
		 // just the token.
		 boolean success = sp.edit().clear().commit();
		 return success;
	  }
	  
	  public static boolean writeToken(String tokenJson) throws Exception
	  {
		    String encrypted = enableEncrypt ? 	AESEncryptor.encrypt(ENCRYPT_SEED, tokenJson) : tokenJson;
		    SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sp.edit();  
		    editor.putString(MY_ACCOUNT, encrypted);  
		    // commit() writes synchronously and returns whether the write succeeded.
		    boolean success = editor.commit();
		    return success;
	  }
	  
	  public static String getDownloadTargetPath()
	  {
		    SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		 	// Null until saveDownloadTargetPath has stored a value.
		 	String download_storage_path = sp.getString("download_storage_path", null);
		 	return download_storage_path;
	  }
	  
	  public static boolean saveDownloadTargetPath(String path)
	  {
		    SharedPreferences sp = BaseApplication.getContext().getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sp.edit();  
		    editor.putString("download_storage_path", path); 	
		    boolean success = editor.commit();
		    return success;
	  }
	  
	  public static File getDefaultStorageDir()
	  {
		  File file = Environment.getExternalStorageDirectory();
		  // Yields the external storage root plus /xrsbook; every other directory getter nests
		  // under this folder.
		  String _path = file.getAbsolutePath() + "/" + appPrefix;
		  
		  File _file = new File(_path);
		  if (!_file.exists())
		  {
		    // The mkdirs result is ignored; createAppDir checks exists() afterwards instead.
		    _file.mkdirs();
		  }		  
		  return _file;
	  }
	  
      public static byte[] File2byte(String filePath)
      {     	  
    	  // Stays null, and is returned as null, when the file cannot be opened or read.
    	  byte[] buffer = null;
    	  try
    	  {
    	    File file = new File(filePath);
    	    FileInputStream fis = new FileInputStream(file);
    	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	    // Copies in 1024-byte chunks; a 2500-byte file takes reads of 1024, 1024 and 452 bytes
    	    // before read returns -1.
    	    byte[] b = new byte[1024];
    	    int n;
    	    while ((n = fis.read(b)) != -1)
    	    {
    	      bos.write(b, 0, n);
    	    }
    	    fis.close();
    	    bos.close();
    	    buffer = bos.toByteArray();
    	 }
    	 catch (FileNotFoundException e)
    	 {
    	    e.printStackTrace();
    	 }
    	 catch (IOException e)
    	 {
    	    e.printStackTrace();
    	 }
    	 return buffer;
      }
      
      public static String getFileName(String pathandname){
  		int start=pathandname.lastIndexOf("/");
  		int end=pathandname.lastIndexOf(".");
  		// Both a slash and a dot must appear somewhere in the path. The result is everything after
  		// the last slash, extension included: "/books/a.pdf" gives "a.pdf", while "/books/readme"
  		// gives null.
  		if(start!=-1 && end!=-1){
  			return pathandname.substring(start+1, pathandname.length());    
  		}else{
  			return null;
  		}        
  	}  
	  
	  public static File getDefaultDownloadDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File downloadDir = new File(_file.getAbsolutePath() + "/download");
		  
		  if (!downloadDir.exists())
		  {
			  downloadDir.mkdirs();
		  }
		   
		  return downloadDir;  	  
	  }
	  
	  public static File getProfileDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File profileDir = new File(_file.getAbsolutePath() + "/profile");
		  
		  if (!profileDir.exists())
		  {
			  profileDir.mkdirs();
		  }
		   
		  return profileDir;  	  
	  }
	  
	  public static File getCrashLogDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File crashDir = new File(_file.getAbsolutePath() + "/log");
		  
		  if (!crashDir.exists())
		  {
			  crashDir.mkdirs();
		  }
		   
		  return crashDir;  	  
	  }
	  
	  public static File getImageCacheDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File downloadDir = new File(_file.getAbsolutePath() + "/cache");
		  
		  if (!downloadDir.exists())
		  {
			  downloadDir.mkdirs();
		  }
		   
		  return downloadDir;  
	  }
	  
	  public static File getBookCoverDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File downloadDir = new File(_file.getAbsolutePath() + "/cover");
		  
		  if (!downloadDir.exists())
		  {
			  downloadDir.mkdirs();
		  }
		   
		  return downloadDir;  
	  }
	  
	  public static File getXmlFilesDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File downloadDir = new File(_file.getAbsolutePath() + "/xml");
		  
		  if (!downloadDir.exists())
		  {
			  downloadDir.mkdirs();
		  }
		   
		  return downloadDir;  
	  }
	  
	  public static File getTempDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File downloadDir = new File(_file.getAbsolutePath() + "/temp");
		  
		  if (!downloadDir.exists())
		  {
			  downloadDir.mkdirs();
		  }
		   
		  return downloadDir;  
	  }
	  
	  public static File getDbDir()
	  {
		 File _file = getDefaultStorageDir(); 		 
		 File dbDir = new File(_file.getAbsolutePath() + "/db");
		  
		  if (!dbDir.exists())
		  {
			  dbDir.mkdirs();
		  }
		   
		  return dbDir;  
	  }
	  
	  public static boolean createAppDir()
	  {
		  // && stops at the first missing directory, so the getters after it are not called and
		  // their folders are not created; the profile and db directories are not part of this
		  // chain.
		  return getDefaultStorageDir().exists() && getDefaultDownloadDir().exists() && getImageCacheDir().exists() && getBookCoverDir().exists() && getXmlFilesDir().exists() 
				  && getTempDir().exists() && getCrashLogDir().exists();
	  }
	  
	  public static long getAvailableStorage() {
		  
	     String storageDirectory = Environment.getExternalStorageDirectory().toString();
	     long availableSize = 0;
	     try {
	         StatFs stat = new StatFs(storageDirectory);
	         long availableBlocks = (long) stat.getAvailableBlocks();
	         // availableBlocks is already a long, so the product is computed in long: 1,000,000
	         // blocks of 4096 bytes gives 4,096,000,000 bytes without int overflow.
	         availableSize = availableBlocks * stat.getBlockSize();
	     }
	     catch(RuntimeException ex) {
	         // Reports 0 free bytes when StatFs rejects the path.
	         availableSize = 0;
	     }
	     return availableSize;
	  }
}
