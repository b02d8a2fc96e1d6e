/*
 * Connects Haxe game code to Android services: device and memory queries, the soft keyboard and
 * immersive mode, camera and gallery image import, saving, sharing and printing images, the
 * storage permission, the cutout-free display area and the in-app review flow. Haxe registers a
 * callback object with setHaxeCB, and most outcomes, success or failure, are reported by calling a
 * named method on it with the class name "CNativeFunctions". Image import spans several calls.
 * getImageFromCamera or getImageFromGallery store the size limit in shared static state and start
 * an activity. onActivityResult then routes the result by request code to a manage method, which
 * orients, downscales and JPEG-encodes the bitmap before sending it back as Base64. Lifecycle
 * overrides forward pause, resume, stop and memory-trim events to Haxe once a callback is set.
 */
package org.velritor.lime;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.velritor.extension.Extension;

/*
 Native Android helpers called from Haxe. Results are reported back through m_Callback.
*/
class CNativeFunctions extends Extension {

  /**
   * Largest allowed width or height, in pixels, for imported images. It is set on the UI thread
   * when a camera or gallery request starts and read later by resizeBitmap when the result
   * arrives. A second request made before the first returns therefore replaces the limit for both.
   */
  public static int m_nMaxBitmapWid;
  private static final int BUFFER_SIZE = 4096;
  public static boolean m_bSoftKeyboardShown = false;
  /**
   * Absolute path of the file handed to the camera app. It is set just before the capture activity
   * starts and read back by managePhotoFromCamera, so it must keep its value until the result
   * comes in.
   */
  public static String m_szCurrentPhotoPath;
  /**
   * Haxe object that receives the results, set through setHaxeCB. Most methods call it without a
   * null check, so it must be set before they run; onActivityResult and the lifecycle overrides
   * check for null first.
   */
  public static HaxeObject m_Callback;
  /**
   * Instance copies of the Activity result codes, compared against resultCode in onActivityResult.
   */
  private int RESULT_OK = Activity.RESULT_OK;
  private int RESULT_CANCELED = Activity.RESULT_CANCELED; 
  
  /**
   * Cutout-free display area as a "left,top,right,bottom" string in pixels; it stays null until
   * initSafeAreaRect has run.
   */
  public static String m_szSafeArea;
  /**
   * Request code for the storage permission dialog; onRequestPermissionsResult matches on it to
   * pick out this request's answer.
   */
  public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 32; 
   
  /**
   * Created in onCreate and dereferenced by requestReviewGameDlg, so onCreate has to run first.
   */
  public static ReviewManager m_RevManager;
  
  @Override public void onCreate(Bundle savedInstanceState, Activity activity)
  {
    // Builds the review manager from the main context when the extension is created.
    m_RevManager = ReviewManagerFactory.create(Extension.mainContext);
  }


  /**
   * Returns the string cached by initSafeAreaRect without recomputing it, so it reflects the
   * insets at the time of that call.
   */
  public static String getSafeAreaRect()
  {
    return m_szSafeArea;
  }
  
  public static void requestReviewGameDlg()
  {    
    // Asks the review library for a ReviewInfo asynchronously and launches the review flow only
    // when that request succeeds. A failed request is dropped, with no callback to Haxe.
    m_RevManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
               if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    m_RevManager.launchReviewFlow(Extension.mainActivity, reviewInfo);
               }
            }} );
  }
  
  
  public static long getUsedSysMemMB()
  {
        // Total PSS is reported in kilobytes, and the integer division truncates; for example
        // 150,000 KB gives 146 MB.
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        return memInfo.getTotalPss() / 1024;
  }

  
    public static String getDeviceMakeModelAndOS()
    {
        // Builds one line from the build constants, such as "Make: X Model: Y OS:11"; there is no
        // space after "OS:".
        return "Make: " + Build.MANUFACTURER + " Model: " + Build.MODEL+ " OS:" + Build.VERSION.RELEASE;
    }
    
  public static void printUsedSysMemMB()
  {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        // Dividing by 1024.0 rather than 1024 keeps the fraction for the two-decimal format, so
        // 150,000 KB logs as 146.48 MB.
        double pss_total = memInfo.getTotalPss() / 1024.0;
        double private_total = memInfo.getTotalPrivateDirty() / 1024.0;
        double shared_total = memInfo.getTotalSharedDirty() / 1024.0;
        
        Log.d("trace", String.format("App Memory: Pss=%.2f MB\nPrivate=%.2f MB\nShared=%.2f MB", pss_total, private_total, shared_total));
  }

    public static void outputHashKeyToDebugConsole()
    {
        // Logs the Base64 key hash (SHA digest) of each signing certificate to the debug console.
        try {
          // Reads the signing certificates of the hardcoded package name, not of whatever package
          // is running. If that package is absent, the catch-all below swallows the exception and
          // nothing is logged.
          PackageInfo info = mainActivity.getPackageManager().getPackageInfo(
                          "com.inertiasoftware.tiletwistworld", 
                          PackageManager.GET_SIGNATURES);
          for (Signature signature : info.signatures) {
              MessageDigest md = MessageDigest.getInstance("SHA");
              md.update(signature.toByteArray());
              Log.d("trace", "App Keyhash is: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
          }
          } 
        catch (Exception e) { }
  }
  
    public static void outputFullFilepathToDebugConsole(String szFullPath)
    {    
        try { 
            // Opens the file read-only only to log its length; the path itself is not logged.
            // Errors such as a missing file are logged at error level instead.
            RandomAccessFile f = new RandomAccessFile(szFullPath, "r");
            Log.d("trace", "length: " + f.length());
            f.close();
        } catch(Exception e) { Log.e("trace", e.toString()); }
    }


    /**
     * Throws a checked exception carrying the stack text from Haxe, so that text appears in the
     * message of the exception propagated back to the caller.
     */
    public static void forceCrashWithOutput(String szStackTrace) throws Exception { 
        throw new Exception("Haxe Stack trace: " + szStackTrace); } 
       

    @Override
    public void onBackButton() 
    {
        Log.i("trace","OnBackButton");
        // Delegates the actual handling to CBackButton; this override itself only logs.
        CBackButton.onBackButton();
    } 

    public static void minimizeApp()
    {
        // Starting the home screen with NEW_TASK sends the app to the background without finishing
        // the activity.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(startMain);
    }

    public static void vibrate(int nMilliseconds) 
    {
        Vibrator v = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Uses the vibrate call that takes a millisecond count; the service is cast and used
        // without a null check.
        v.vibrate(nMilliseconds);
    }

    public static void showSoftKeyboard(boolean bShow)
    {
        // The flag is recorded before any keyboard call, so isKeyboardOpen reports the requested
        // state rather than what the system actually showed.
        m_bSoftKeyboardShown = bShow;
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(
                                         Context.INPUT_METHOD_SERVICE);
        
        // Hiding first puts the keyboard in a known hidden state. The toggle below then always
        // shows it, instead of hiding a keyboard that is already open.
        imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
        if (bShow)
        {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        else
        {
            // Keyboard is hidden: re-apply the immersive fullscreen flags.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The immersive flags are set only above API 19; on older systems nothing is
                    // re-applied.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                    {
                        mainActivity.getWindow().getDecorView().setSystemUiVisibility(
                                                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                } 
            });
        } 
                
    }

    public static float getDisplayDensity()
    {
        // Logical density factor, for example 1.0 at 160 dpi and 3.0 at 480 dpi.
        return mainContext.getResources().getDisplayMetrics().density;
    }
    
  /**
   * Creates an empty, uniquely named JPEG in the app's external pictures folder. createTempFile
   * inserts random digits between the timestamped prefix and the .jpg suffix, so two captures in
   * the same second still get distinct files.
   */
  private static File createImageFile() throws IOException
  {
        // Create an image file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(
                        new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mainContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
  }

  
  /**
   * Starts the capture activity with request code 5020, which onActivityResult matches to route
   * the photo to managePhotoFromCamera. Setup failures are reported through
   * onImgFailedToGetFromCamera. If no camera app resolves the intent, the method returns without
   * starting anything or calling back.
   */
  public static void getImageFromCamera(int nMaxBitmapWid)
  {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
                // Stored before anything can fail, so resizeBitmap sees this request's limit when
                // the result arrives.
                m_nMaxBitmapWid = nMaxBitmapWid;
                
                // Exceptions outside the file-creation step end in the outer catch as
                // UnknownError; an example is getUriForFile rejecting an authority the manifest
                // does not declare.
                try { 
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    
                    if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) 
                    {
                        File photoFile = null;
                        try { 
                            photoFile = createImageFile();
                            m_szCurrentPhotoPath = photoFile.getAbsolutePath();
                        } 
                        catch (IOException ex) 
                        { 
                            // Error occurred while creating the File
                            m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "IOException");
                            return;
                        }
                        
                        // Continue only if the File was succesfully created
                        if (photoFile != null) 
                        {
                            // Hand the file to the camera app through the FileProvider.
                            Uri photoURI = FileProvider.getUriForFile(Extension.mainContext,
                                                                      "com.inertiasoftware.tiletwistworld.fileprovider",
                                                                      photoFile);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            {
                                // Older systems need explicit read/write permission on the uri for each camera app.
                                List<ResolveInfo> resInfoList =
                                        Extension.mainContext.getPackageManager()
                                                .queryIntentActivities(takePictureIntent,
                                                        PackageManager.MATCH_DEFAULT_ONLY);

                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    Extension.mainContext.grantUriPermission(packageName, photoURI,
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            }
                                    
                            // EXTRA_OUTPUT tells the camera to write the full-size image into the
                            // file. This is why managePhotoFromCamera reads m_szCurrentPhotoPath
                            // rather than the returned intent.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            
                            mainActivity.startActivityForResult(takePictureIntent, 5020);
                        }
                    }
                } 
                catch (Exception ex) 
                {
                    m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "UnknownError");
                }
            }
        });
  }
  
  
  /**
   * Decodes the Base64 image on the UI thread and hands the bitmap to CapturePhotoUtils. It
   * reports success, or ImageNotSaved, from that call's boolean result.
   */
  public static void saveImageToGallery(final String szContents, final String szTitle, final String szDesc)
  {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
                byte[] data = Base64.decode(szContents.getBytes(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                boolean bOK = CapturePhotoUtils.saveImageToGallery(mainContext.getContentResolver(), 
                                                                   bmp, szTitle, szDesc);
                if (bOK) { m_Callback.call0("CNativeFunctions","onImgSavedToGallerySuccess"); }
                else { m_Callback.call1("CNativeFunctions","onImgSavedToGalleryFailed", "ImageNotSaved"); }               
            }
        });
  }
    
  
  /**
   * Opens a chooser for any image content with request code 5000; the picked uri comes back
   * through onActivityResult to managePhotoFromGallery.
   */
  public static void getImageFromGallery(int nMaxBitmapWid)
  {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
                m_nMaxBitmapWid = nMaxBitmapWid;
            
                try { 
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    mainActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 5000);
                } 
                catch (Exception e) {
                    Log.d("trace", "onImgFailedToGetFromGallery UnknownError " + e);   
                    m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "UnknownError"); 
                }
            }
        });
  }


  /**
   * Applies the EXIF orientation after downscaling: resizeBitmap runs first on the unrotated
   * bitmap, then a matrix-transformed copy is made with filtering on. Codes without a case, such
   * as NORMAL, UNDEFINED or -1000, leave the identity matrix, so only the resize happens. It
   * returns null after calling Haxe's gallery failure handler, even on the camera path, when
   * resizing gives null or memory runs out.
   */
  public Bitmap orientateBmp(Bitmap bmap, int imgOrient)
  {
        Matrix matrix = new Matrix();
        
    //Add correct rotation/flip to the image according to its EXIF orientation.
    switch(imgOrient)
    {
      case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
                
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
                    
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // Mirrors across the vertical axis: x becomes -x while y is kept.
                matrix.setScale(-1, 1); 
                break;
                
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180 degree turn maps (x, y) to (-x, -y), and the mirror then gives (x, -y),
                // which is a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
                    
      case ExifInterface.ORIENTATION_TRANSPOSE:
                // Turning 90 degrees gives (-y, x) and the mirror then gives (y, x), a transpose
                // about the main diagonal.
                matrix.setRotate(90);
                matrix.postScale(-1, 1); 
                break;
                    
      case ExifInterface.ORIENTATION_TRANSVERSE:
                // Turning -90 degrees gives (y, -x) and the mirror then gives (-y, -x), the flip
                // about the anti-diagonal.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1); 
                break;
    }
        
    try 
    {
       Bitmap resizedBmp = resizeBitmap(bmap);
       if (resizedBmp == null)  {
    m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "UnknownError");
    return null; 
       }
    
       
       //Create a new bitmap from the resized one with the orientation matrix applied.
       return Bitmap.createBitmap(resizedBmp, 0, 0, resizedBmp.getWidth(), 
                                  resizedBmp.getHeight(), matrix, true);
    } catch (OutOfMemoryError e) {
    m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "OutOfMemory");
    return null; 
    }

  }

    
 
    /**
     * Scales the longer side down to m_nMaxBitmapWid and the other side by the same factor,
     * keeping the aspect ratio. With a limit of 1024, 4000x3000 gets scale 0.256 and becomes
     * 1024x768, while 3000x4000 takes the else branch and becomes 768x1024; a square image also
     * takes the else branch. An image already within the limit is returned as the same object, not
     * copied.
     */
    public Bitmap resizeBitmap(Bitmap srcBmp)
    {
        float wid = srcBmp.getWidth();
        float hei = srcBmp.getHeight();
        // A limit of zero or less counts as exceeded by any image and drives a side to zero or
        // below, which the null return below catches; with a limit of 0, an 800x600 image becomes
        // 0x0 and the method returns null.
        if (wid > m_nMaxBitmapWid  ||  hei > m_nMaxBitmapWid)
        {
            if (wid > hei)
            {
                float fScale = m_nMaxBitmapWid/wid;
                wid = m_nMaxBitmapWid;
                hei = fScale * srcBmp.getHeight();
            }
            else
            {
                float fScale = m_nMaxBitmapWid/hei;
                hei = m_nMaxBitmapWid;
                wid = fScale * srcBmp.getWidth();
            }
        }
        
         /*---------------------------------------------------------
          Scale the Bitmap down so its larger side fits m_nMaxBitmapWid.
         ------------------------------------------------------------ */
        if (wid <= 0  ||  hei <= 0) { return null; }
        // Checking only the width is enough, because scaling always changes both sides together.
        // The int casts truncate: 4000x2999 with a limit of 1024 gives a height of 767.744, which
        // becomes 767.
        if (wid !=  srcBmp.getWidth())
        {
            // Scaling without filtering samples the nearest pixels, which is cheaper but rougher
            // than the filtered pass made later in orientateBmp.
            return Bitmap.createScaledBitmap(srcBmp, (int)wid, (int)hei, false);
        }
        
        return srcBmp;
    }

  
  /** this allows me to get the orientation of jpeg images after onActivityResult()
    has been called. 
   @param imagePath path to the image to access exif. 
   @return int, the EXIF orientation code of the image, or -1000 on error. 
   */    
  public int getImageOrientationFromUri(String imagePath)
  {
    ExifInterface exif;
    try {
      exif = new ExifInterface(imagePath);
    } 
    catch (IOException e) {
      // Reports a camera failure because managePhotoFromCamera is the caller here; -1000 matches
      // no orientation case in orientateBmp.
      m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "IOException");
      return -1000;
    }
    
    // A missing tag yields UNDEFINED, which orientateBmp handles with the identity matrix.
    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
  }

    /**
     * Reads the orientation with the metadata-extractor library from an in-memory stream. The
     * returned value is the raw EXIF code, whose 1 to 8 numbering is the same as that of the
     * ExifInterface constants it is compared with. A missing IFD0 directory and a missing tag both
     * give NORMAL.
     */
    public static int getImageOrientationFromStream(InputStream isImage) throws IOException, MetadataException, ImageProcessingException
    {
        Metadata data = ImageMetadataReader.readMetadata(isImage);
        ExifIFD0Directory orientDir = data.getFirstDirectoryOfType(ExifIFD0Directory.class);
        if (orientDir == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        
        try {
            return orientDir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
        } catch (MetadataException e) { }

        return ExifInterface.ORIENTATION_NORMAL;

    }


    /**
     * Copies the whole stream into memory in 16 KB chunks until read returns -1. On an IO or
     * out-of-memory error it has already sent the gallery failure callback and returns null, so
     * callers only need to stop.
     */
    public ByteArrayOutputStream inputStreamToBytes(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] buf = new byte[16384];
            int read = 0;
            while ((read = in.read(buf,0,buf.length)) != -1) {
                out.write(buf, 0, read);
            }
            out.flush();

            // Whoever holds on to the inputstream is responsible for closing it.
        } catch (IOException | OutOfMemoryError ioe) {
            m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "IOException");
            return null;
        }

        return out;
    }

  /**
   * Turns a picked gallery uri into a Base64 JPEG for Haxe. It buffers the bytes, reads the EXIF
   * orientation from one copy, decodes the bitmap from another, orients and downscales it, encodes
   * it at quality 90 and reports the final width and height. Each failure step reports its own
   * reason and returns.
   */
  public void managePhotoFromGallery(Intent data)
  {
    int orient = ExifInterface.ORIENTATION_NORMAL;
    String szBase64 = "";

    InputStream imageStream;
    try {
      // A null intent or uri throws out of this method, and onActivityResult reports that as
      // UnknownError.
      imageStream = mainActivity.getContentResolver().openInputStream(data.getData());
    } catch (FileNotFoundException fnf) {
      m_Callback.call1("CNativeFunctions", "onImgFailedToGetFromGallery", "FileNotFound");
      return;
    }

    // Keep the bytes, as the input stream can only be read once.
    ByteArrayOutputStream imgBytes = inputStreamToBytes(imageStream);
    // Closed as soon as buffering ends, whether or not it succeeded; a failure to close is
    // ignored.
    try { imageStream.close(); } catch (IOException e) { }
    if (imgBytes == null) {return;}

    try{
      ByteArrayInputStream isImage = new ByteArrayInputStream(imgBytes.toByteArray());
      orient = getImageOrientationFromStream(isImage);
    } catch (IOException | MetadataException | ImageProcessingException e) {
      m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "IOException");
      return;
    }

    //If theres an error code from above then stop.
    if (orient == -1000) {return;}

    Bitmap selectedImage;
    try{
      selectedImage = BitmapFactory.decodeByteArray(imgBytes.toByteArray(), 0, imgBytes.size());
    } catch (OutOfMemoryError e) {
      m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "OutOfMemory");
      return;
    }

    // decodeByteArray returns null when the bytes are not in an image format it can decode, and
    // that case is reported as FileNotFound.
    if (selectedImage == null) {
      m_Callback.call1("CNativeFunctions", "onImgFailedToGetFromGallery", "FileNotFound");
      return;
    }

    Bitmap bmpFinal = orientateBmp(selectedImage, orient);
    if (bmpFinal == null) { return;} //orientateBmp has already reported the error.

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bmpFinal.compress(Bitmap.CompressFormat.JPEG, 90,baos);

      //callback to Haxe function.
      try{
          // Collecting first leaves more room for the large Base64 string; NO_WRAP keeps it free
          // of line breaks.
          System.gc();
          szBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
      } catch (OutOfMemoryError e) {
          // On the first out-of-memory error the bitmap is recompressed at quality 20, and only a
          // second failure is reported to Haxe.
          try {
              System.gc();
              ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
              bmpFinal.compress(Bitmap.CompressFormat.JPEG, 20, baos2);  // Retry at lower quality for a smaller encoding.
              szBase64 = Base64.encodeToString(baos2.toByteArray(), Base64.NO_WRAP);
          } catch (OutOfMemoryError e2) {
              m_Callback.call1("CNativeFunctions", "onImgFailedToGetFromGallery", "OutOfMemory");
              return;
          }
      }
    // Width and height come from the final oriented bitmap, so a 90 degree rotation swaps them
    // relative to the decoded image.
    m_Callback.call3("CNativeFunctions", "onImageGotFromGallery", szBase64, bmpFinal.getWidth(), bmpFinal.getHeight());
  }
  
  /*-------------------------------------------------------------------------------------
   The camera writes the photo to m_szCurrentPhotoPath. Load it from there, orientate it
   and pass it to Haxe as base 64. 
   --------------------------------------------------------------------------------------- */ 
  public void managePhotoFromCamera(Intent data)
  {
          // Reads the file the camera wrote, and the orientation from that file's EXIF; the data
          // intent is unused. If decodeFile returns null, resizeBitmap dereferences it, and
          // onActivityResult reports the resulting exception as UnknownError.
          Bitmap selectedImage = BitmapFactory.decodeFile(m_szCurrentPhotoPath);
          
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int imgOrient = getImageOrientationFromUri(m_szCurrentPhotoPath);
          Bitmap bmpFinal = orientateBmp(selectedImage, imgOrient);
          if (bmpFinal == null) { return;} //orientateBmp has already reported the error.
          bmpFinal.compress(Bitmap.CompressFormat.JPEG, 90,baos);
                
          //callback to Haxe function.
          String szBase64 = "";
          try{
              System.gc();
              szBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
          } catch (OutOfMemoryError e) {
              // Unlike the gallery path, an out-of-memory error while encoding is reported at
              // once, without a lower-quality retry.
              m_Callback.call1("CNativeFunctions", "onImgFailedToGetFromCamera", "OutOfMemory");
              return;
          }
          m_Callback.call3("CNativeFunctions","onImageGotFromCamera", szBase64, bmpFinal.getWidth(), bmpFinal.getHeight());		
  }
  
  
  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
  {
        // You can use the requestCode to select between multiple child activities.    
        Log.i("trace","onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        // With no callback set, the result is consumed without reporting anything.
        if (m_Callback == null)
        {
            Log.d("trace","onActivityResult haxe callback is null! Probably the game ran out of memory and restarted.");
            return true;
        }

        // 5020 is the code used by getImageFromCamera. Cancellation and other non-OK codes are
        // reported before any file is read.
        if (requestCode == 5020) //camera image requested
        {
   try {
                    if (resultCode == RESULT_CANCELED) {
                        m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "CanceledByUser");
                        return true;
                    }
                    else if (resultCode != RESULT_OK) {
                        m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "UnknownError");
                        return true;
                    }
                    
                    managePhotoFromCamera(data);
                    
   } catch (Exception e) {
   Log.d("trace", "onImgFailedToGetFromCamera UnknownError " + e);
                    if (m_Callback == null) { return true; }
                    m_Callback.call1("CNativeFunctions","onImgFailedToGetFromCamera", "UnknownError");
   }
        }
        
  
  
        //Gallery image requested
        if (requestCode == 5000) 
        {
  try {
    
    // Same mapping of outcomes as the camera branch, but sent to the gallery failure handler.
    if (resultCode == RESULT_CANCELED) {
                        m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "CanceledByUser");
                        return true;
                    }
                    else if (resultCode != RESULT_OK) {
                        m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "UnknownError");
                        return true;
                    }
                    
                    managePhotoFromGallery(data);   
  } catch (Exception e) {
                    Log.i("trace","onImgFailedToGetFromGallery UnknownError " + e);
                    if (m_Callback == null) { return true; }
      m_Callback.call1("CNativeFunctions","onImgFailedToGetFromGallery", "UnknownError");
  }
        }
        
        // Reached only after a gallery result with RESULT_OK, since the cancel and error cases
        // returned above; any exception from starting this empty intent is ignored.
        if (requestCode == 5000)
        {
            try {
             Intent intent = new Intent();
             mainActivity.startActivityForResult(intent, 666);
            } catch (Exception e) {}
            
        }

      // Every request code is reported as handled.
      return true;
    }
  
  
  /**
   * Has three outcomes. If the permission is already granted, success is sent at once. If the
   * system says a rationale should be shown, UserNeedsExplanation is sent without asking.
   * Otherwise the system dialog opens and its answer arrives in onRequestPermissionsResult.
   */
  public static void requestStoragePermission() 
  {
        //Calls a callback in Haxe after you've allowed permission. Set Haxe callback before call.
        if (ContextCompat.checkSelfPermission(mainActivity, 
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
             if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, 
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE))
                m_Callback.call1("CNativeFunctions","onRequestWriteStoragePermissionFailed", "UserNeedsExplanation");
             else {
               ActivityCompat.requestPermissions(mainActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
             }
        }
        else
        {
            m_Callback.call0("CNativeFunctions","onRequestWriteStoragePermissionSuccess");
        }
  }
  
  @Override public void onRequestPermissionsResult (int requestCode,
                                      String permissions[],
                                      int[] grantResults)
  {
        // Only the first grant result is checked, because this code is only used to request a
        // single permission.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                m_Callback.call0("CNativeFunctions","onRequestWriteStoragePermissionSuccess");
            else
                m_Callback.call1("CNativeFunctions","onRequestWriteStoragePermissionFailed", "UserNotGranted");
        }
  }
  

  /**
   * Returns true only when the package exists and is enabled; a NameNotFoundException leaves it
   * false.
   */
  public static boolean isInstagramInstalled()
  {
        boolean bInstalled = false;
        try { 
            bInstalled = mainContext.getPackageManager().getApplicationInfo("com.instagram.android", 0 ).enabled; 
        }
        catch (PackageManager.NameNotFoundException e) {}
        
        return bInstalled;
  }
  
  /**
   * Writes the image into the shared media store, then sends it with ACTION_SEND restricted to one
   * hardcoded package, so no chooser appears. Failures in decoding, inserting and launching all
   * end in the single catch, which reports onShareRequestFailed with ImageNotSaved.
   */
  public static void shareImageToInstagram(String img64)   
  {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
                try {
                    byte[] data = Base64.decode(img64.getBytes(), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // insertImage returns null on failure, which is reported like any exception.
                    String path = MediaStore.Images.Media.insertImage(mainContext.getContentResolver(), bmp, "IMG_" + System.currentTimeMillis(), "Image to share");
                    if (path == null) { throw new IOException("insertImage failed"); }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    intent.setPackage("com.instagram.android");
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.i("trace","Error with sharing to Instagram: " + e);
                    m_Callback.call1("CNativeFunctions","onShareRequestFailed", "ImageNotSaved");
                }
            }
        });
  }
  
  public static void shareLinkToApps(String szText)
  {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {    
                // Opens the system chooser for plain text; nothing is reported back to Haxe.
                ShareCompat.IntentBuilder.from(mainActivity)
                  .setType("text/plain")
                  .setText(szText)
                  .startChooser();    
            }
  });
  }

  //Writes the GIF to a temporary file in the cache folder and shares it through the FileProvider.
  public static void shareGifToApps(String szGif64)  
  {
        // Unlike the other share methods, this runs on the calling thread. The file goes in the
        // app's cache folder, which the FileProvider authority must cover for getUriForFile to
        // succeed; any failure along the way reports onShareRequestFailed with ImageNotSaved.
        try { 
            Log.i("trace","Sharing Gif to apps... ");
            
            File toShare = File.createTempFile("gif", ".gif", mainContext.getCacheDir());
            Log.i("trace","Writing to temporary file: " + toShare.getAbsolutePath());
            Log.i("trace","File writable = " + toShare.canWrite());
            
            byte[] data = Base64.decode(szGif64.getBytes(), Base64.DEFAULT);
            Log.i("trace","Trying to write the bytes to file...");
            FileOutputStream fos = new FileOutputStream(toShare);
            // The finally closes the stream even when the write throws; the exception still
            // reaches the outer catch.
            try { fos.write(data); } finally { fos.close(); }
            
            
            String szProvider = "com.inertiasoftware.tiletwistworld.fileprovider";  //TODO: make this not hardcoded.
            Log.i("trace","Getting FileProvider URI, package provider = " + szProvider);
            
            //Create a file uri for the provider.
            Uri uri = FileProvider.getUriForFile(mainContext, szProvider, toShare);    
            
            Log.i("trace","Creating sharing intent...");
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("image/gif");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
            // The GIF is passed as a content uri, so the chosen app reads it through the provider
            // and not by file path.
            mainActivity.startActivity(Intent.createChooser(intentShareFile, "Share..."));
        } catch (Exception e) {
            Log.i("trace","Error with sharing gif: " + e);
            m_Callback.call1("CNativeFunctions","onShareRequestFailed", "ImageNotSaved");
            return;
        }
        
        Log.i("trace","Sharing GIF seemed to work ok...");
  }

  public static void shareImageToApps(String szJpg64)
  {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
                byte[] data = Base64.decode(szJpg64.getBytes(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        String path;
        
        try {
          // An exception from insertImage and a null path both report ImageNotSaved.
          path = MediaStore.Images.Media.insertImage(mainContext.getContentResolver(), bmp, "IMG_" + System.currentTimeMillis(), "Image to share");
        } catch (Exception e) {
          m_Callback.call1("CNativeFunctions","onShareRequestFailed", "ImageNotSaved");
          return;
        }
        
        if (path == null) { 
          m_Callback.call1("CNativeFunctions","onShareRequestFailed", "ImageNotSaved"); 
          return; 
        }
        
        // The chooser gets the media store uri returned by insertImage, declared as image/jpg.
        ShareCompat.IntentBuilder.from(mainActivity)
          .setType("image/jpg")
          .setStream(Uri.parse(path))
          .startChooser();
            }
  });
  }

    
    /**
     * Decodes the Base64 image and hands it to the print framework. SCALE_MODE_FIT scales the
     * whole image onto the page while keeping its aspect ratio. The outcome of the print job is
     * not reported to Haxe.
     */
    public static void printImage(final String szPrintDescription, final String szJpg64)
    {
        mainActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                byte[] data = Base64.decode(szJpg64.getBytes(), Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

                PrintHelper printHelper = new PrintHelper(mainActivity);
                printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                printHelper.printBitmap(szPrintDescription, bmp);
            }
  });
    }

  
  public static boolean isKeyboardOpen()
  {
        // Returns the flag kept by showSoftKeyboard and onPause, not the result of a query to the
        // input method.
        return m_bSoftKeyboardShown;
  }
    

  public static void setHaxeCB(HaxeObject callback)
  {
      // Replaces any earlier callback; it must be called before any method that reports back.
      m_Callback = callback;
  }
    
  /**
   * Sets m_szSafeArea to the part of the display that the cutout leaves free, as
   * "left,top,right,bottom" in pixels. With no cutout, or below API 28, it is the whole display.
   */
  public static void initSafeAreaRect()
  {
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Starts from the full physical display, including system bars, which getRealMetrics
        // counts. For example, a 1080x2340 display with a 90 pixel top inset gives
        // "0,90,1080,2340".
        int nLeft = 0, nTop = 0, nRight = metrics.widthPixels, nBottom = metrics.heightPixels;

        WindowInsets insets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? mainView.getRootWindowInsets() : null;
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        if (cutout != null)
        {
            nLeft = cutout.getSafeInsetLeft();
            nTop = cutout.getSafeInsetTop();
            // Right and bottom are edges rather than insets, so each inset is subtracted from the
            // full size.
            nRight -= cutout.getSafeInsetRight();
            nBottom -= cutout.getSafeInsetBottom();
        }
        m_szSafeArea = nLeft + "," + nTop + "," + nRight + "," + nBottom;
  }


  @Override public void onTrimMemory(int level)
  {
        if (m_Callback == null) { return; }    
        // Forwards the raw trim level unchanged.
        m_Callback.call1("CNativeFunctions","onTrimMemory", level);
  }
    
  @Override public void onPause()
  {
        if (m_Callback == null) { return;}    
        
        // Hides any keyboard opened through showSoftKeyboard and clears the flag, so the flag does
        // not stay set across a pause.
        if (m_bSoftKeyboardShown)
        {
            InputMethodManager imm = (InputMethodManager) 
                    mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
            m_bSoftKeyboardShown = false;
        }

   
    // Haxe gets the pause event first, then the request to drop text-field focus.
    m_Callback.call0("CNativeFunctions", "onPauseActivity");
        m_Callback.call0("CNativeFunctions","onRemoveFocusFromTextFields");
  }
    
  @Override public void onResume()
  {
   if (m_Callback == null) { return; }

   // Haxe gets the resume event first, then the request to drop text-field focus.
   m_Callback.call0("CNativeFunctions","onResumeActivity");
       m_Callback.call0("CNativeFunctions","onRemoveFocusFromTextFields");
  }

  @Override public void onStop()
  {
   if (m_Callback == null) { return; }
   // Stop only asks Haxe to drop text-field focus.
   m_Callback.call0("CNativeFunctions","onRemoveFocusFromTextFields");
  }
  
  /**
   * Because it reuses onPause, Haxe also receives onPauseActivity for each such key, and nothing
   * happens while no callback is set; keyCode and event are not examined.
   */
  @Override public void onKeyPreIme(int keyCode, KeyEvent event) 
  {
        // Treat an IME key event as a pause: closes the keyboard and removes text field focus.
        onPause();
  }  
  
}
