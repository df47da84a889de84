/*
 * Shows three profile photo slots that the server fills in, and sends one change at a time for a
 * chosen slot back to the server as a multipart POST. When the screen opens, it posts the stored
 * credentials through HttpPostThread. The handler parses the JSON reply, stores the three photo
 * URLs, starts a download for each slot and shows either the agreement date or the consent
 * checkbox. Tapping a slot records selectedSlot and opens PopUpView with request code 0.
 * onActivityResult then chains request codes: 0 leads to gallery (2) or camera (4), both lead to
 * crop (1), and crop, rotate and delete end in UploadPhotoTask. Several callbacks read the shared
 * fields selectedSlot, action, agreed, tempFile, cameraUri and progressDialog, so each must be set
 * before the step that reads it.
 */
package com.obvalix.GyApp;

import app.media.AppConfig;
import app.media.BitmapDownloadTask;
import app.media.HttpPostThread;
import app.media.NavActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The popup, picker, camera, crop and upload steps pass their state to each other through the
 * fields below, not through intent extras.
 */
public class ProfilePhotoView extends NavActivity {

    /**
     * Index 1 to 3 matches selectedSlot. UploadPhotoTask reads the image from the slot's view, so
     * a slot must show the new bitmap before an upload starts.
     */
    ImageView photoView1, photoView2, photoView3;
    TextView contentText, agreeDateText;
    /**
     * The crop output file, temp_crop.jpg in the app files directory. Request codes 2 and 4 set
     * it, and request code 1 reads it back.
     */
    File tempFile;
    CheckBox agreeCheckBox;
    /**
     * True once the server has reported a non-empty agreement date. While it is false, slot taps
     * need the checkbox ticked and each upload adds Param5=1.
     */
    boolean agreed = false;

    /**
     * These stay null until the load reply arrives. The big-view and empty-slot checks in
     * onActivityResult read them.
     */
    String photoUrl1, photoUrl2, photoUrl3;
    /**
     * Slot number is 1 to 3. It is set by slotClickListener before the popup opens and is sent as
     * Param3.
     */
    int selectedSlot = 0; //선택한사진
    /**
     * Set from the popup's "action" extra on request code 0, and sent unchanged as Param4. It
     * keeps its last value until the next popup result.
     */
    int action = 0; //1:gallery upload 2:camera upload 3:big view 4:delete 6:rotate

    /**
     * Set only when a crop result arrives; it points at tempFile.
     */
    Uri photoUri;
    /**
     * The bitmap last taken from a slot view, either for upload or for rotation.
     */
    private Bitmap currentBitmap;

    String progressMessage = "";
    /**
     * Each UploadPhotoTask replaces this with a new dialog, so the handler and onPostExecute
     * dismiss whichever dialog is current.
     */
    Dialog progressDialog;    //로딩 다이알로그

    /**
     * Pixel size of the default display, filled in by onCreate.
     */
    int screenHeight=0;
    int screenWidth=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // FLAG_SECURE stops screenshots and keeps the window content off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.profilephoto);
        super.setupPage("PROFILE");
        photoView1 = findViewById(R.id.image1);
        // All three slots share one listener, which tells them apart by view id.
        photoView1.setOnClickListener(slotClickListener);
        photoView2 = findViewById(R.id.image2);
        photoView2.setOnClickListener(slotClickListener);
        photoView3 = findViewById(R.id.image3);
        photoView3.setOnClickListener(slotClickListener);

        contentText = findViewById(R.id.contentView);
        agreeDateText = findViewById(R.id.adgreeDateText);

        agreeCheckBox = findViewById(R.id.cbAgree);

        //set wid & height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics fills displayMetrics in place; widthPixels and heightPixels are read from it
        // next.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // 스크린 가로 세로 길이
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        LinearLayout rightLayout = findViewById(R.id.rightLayout);
        ViewGroup.LayoutParams rightLayoutParams = rightLayout.getLayoutParams();
        // The height is picked by the first width bucket that fits. For example, a 720-pixel-wide
        // screen gets 230 and a 1080-pixel-wide one gets 350. Screens wider than 1440 keep the
        // height from the layout XML.
        if(screenWidth<=480){
            rightLayoutParams.height = 150;
        }else if(screenWidth<=720){
            rightLayoutParams.height = 230;
        }else if(screenWidth<=1080){
            rightLayoutParams.height = 350;
        }else if(screenWidth<=1440) {
            rightLayoutParams.height = 480;
        }
        rightLayout.setLayoutParams(rightLayoutParams);

        //progress
        progressDialog = new Dialog(ProfilePhotoView.this,
                R.style.NewDialog);
        progressDialog.setCancelable(true);
        progressDialog.addContentView(new ProgressBar(ProfilePhotoView.this),
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog stays up until the handler receives any message from the load request.
        progressDialog.show();

        // The profile URL, the stored ID and password, and three null parameters go to the load
        // thread. The handler below treats what=1000 as a reply body and what=-1000 as an error
        // text.
        HttpPostThread postThread = new HttpPostThread(handler);
        postThread.setParams(getString(R.string.profilePhotoViewUrl),
                AppConfig.userId, AppConfig.userPw, null, null, null);
        postThread.start();
    }
    /**
     * It is built with the no-argument constructor while the fields are initialised, so it binds
     * to the looper of the thread that creates the activity. handleMessage therefore runs on that
     * thread and can touch views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // The dialog is dismissed before the switch, so a message with any other what value
            // also closes it.
            if(progressDialog!=null) progressDialog.dismiss(); //progressbar off

            String resultText;
            switch (msg.what) {
                case -1000 :
                    // The error text is shown exactly as received.
                    resultText = msg.getData().getString("Result");
                    Toast.makeText(getApplicationContext(), resultText, Toast.LENGTH_LONG).show();
                    break;
                case 1000 :
                    try{
                        resultText = msg.getData().getString("Result");
                        // The reply is expected as an array: element 0 holds RESULT and MSG, and
                        // element 1, read only when RESULT is "OK", holds PHOTO1 to PHOTO3,
                        // CONTENT and AGREEDATE. A missing key makes getString throw
                        // JSONException, which the catch below shows as a toast.
                        JSONArray root = new JSONArray(resultText);
                        JSONObject statusObject = root.getJSONObject(0);
                        String result = statusObject.getString("RESULT");
                        String mesg = statusObject.getString("MSG");
                        if(!result.equals("OK")){
                            Toast.makeText(getApplicationContext(), mesg, Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject profileObject = root.getJSONObject(1);
                            String p1 = profileObject.getString("PHOTO1");
                            String p2 = profileObject.getString("PHOTO2");
                            String p3 = profileObject.getString("PHOTO3");
                            String cont = profileObject.getString("CONTENT");
                            String agreeDT = profileObject.getString("AGREEDATE");

                            photoUrl1 = p1;
                            photoUrl2 = p2;
                            photoUrl3 = p3;

                            // Each download sits in its own try, so a slot whose download fails to
                            // start does not stop the others.
                            try{
                                if(photoView1!=null) new BitmapDownloadTask(photoUrl1, photoView1).execute();
                            }catch(Exception ex){}
                            try{
                                if(photoView2!=null) new BitmapDownloadTask(photoUrl2, photoView2).execute();
                            }catch(Exception ex){}
                            try{
                                if(photoView3!=null) new BitmapDownloadTask(photoUrl3, photoView3).execute();
                            }catch(Exception ex){}

                            contentText.setText(cont);

                            // An empty AGREEDATE means consent has not been given: the date is
                            // hidden, the checkbox is shown and agreed is cleared. A non-empty
                            // value does the reverse.
                            if(!agreeDT.equals("")){
                                agreeDateText.setText(agreeDT);
                                agreeDateText.setVisibility(View.VISIBLE);
                                agreeCheckBox.setVisibility(View.GONE);
                                agreed = true;
                            } else {
                                agreeDateText.setVisibility(View.GONE);
                                agreeCheckBox.setVisibility(View.VISIBLE);
                                agreed = false;
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            }
        }
    };

    /**
     * Sends one multipart POST for the slot and action held in the fields when the task runs, so
     * selectedSlot and action must be set before execute. It returns the trimmed reply body, or
     * null after any exception.
     */
    private class UploadPhotoTask extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {
            // Actions 1, 2 and 6 carry an image and get the upload message. Anything else, in
            // practice action 4, gets the delete message.
            if(action==1 || action==2 || action==6){
                progressMessage = "업로드 중입니다 잠시만 기다려 주세요";
            }else{
                progressMessage = "삭제 중입니다 잠시만 기다려 주세요";
            }

            // A new dialog replaces the field, so later dismiss calls close this one.
            progressDialog = new Dialog(ProfilePhotoView.this,
                    R.style.NewDialog);
            progressDialog.setCancelable(true);
            progressDialog.addContentView(new ProgressBar(ProfilePhotoView.this),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            progressDialog.show();

            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            // Each part opens with "--*****" and CRLF, and the body ends with "--*****--". For
            // example, slot 2 is sent as the boundary line, then a Content-Disposition header with
            // name Param3, then a blank line, then "2" and CRLF.
            String boundary = "*****";
            try{
                //connect
                String uploadServerUrl = getString(R.string.profilePhotoUploadUrl);
                HttpURLConnection con = (HttpURLConnection) new URL(uploadServerUrl).openConnection();
                //set header
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                con.setRequestMethod("POST");
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                // The upload is named after the user ID; an ID of "abc" gives "abc.jpg".
                String fileName = AppConfig.userId+".jpg";
                //add param
                String u = AppConfig.userId;
                String k = AppConfig.userPw;
                // writeBytes keeps only the low eight bits of each char it writes.
                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.writeBytes("--" + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; name=\"Param1\"" + "\r\n");
                os.writeBytes("\r\n");
                os.writeBytes(u);
                os.writeBytes("\r\n");

                os.writeBytes("--" + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; name=\"Param2\"" + "\r\n");
                os.writeBytes("\r\n");
                os.writeBytes(k);
                os.writeBytes("\r\n");

                //selected photoslot
                os.writeBytes("--" + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; name=\"Param3\"" + "\r\n");
                os.writeBytes("\r\n");
                // Param3 carries the slot number (1 to 3) and Param4 the action code.
                os.writeBytes(Integer.toString(selectedSlot));
                os.writeBytes("\r\n");

                //action
                os.writeBytes("--" + boundary + "\r\n");
                os.writeBytes("Content-Disposition: form-data; name=\"Param4\"" + "\r\n");
                os.writeBytes("\r\n");
                os.writeBytes(Integer.toString(action));
                os.writeBytes("\r\n");

                //agree
                if(!agreed){
                    os.writeBytes("--" + boundary + "\r\n");
                    os.writeBytes("Content-Disposition: form-data; name=\"Param5\"" + "\r\n");
                    os.writeBytes("\r\n");
                    os.writeBytes("1");
                    os.writeBytes("\r\n");
                }
                //보낼파일이름
                if(action==1 || action==2 || action==6) {
                    os.writeBytes("--" + boundary + "\r\n");
                    os.writeBytes("Content-Disposition: form-data; name=\"FileName\";filename=\"" + fileName + "\"" + "\r\n");
                    os.writeBytes("\r\n");

                    // The image comes from the slot's ImageView, not from the cropped file. The
                    // sent JPEG is whatever the slot shows, re-encoded at quality 100.
                    Drawable drawable1 = null, drawable2 = null, drawable3 = null;
                    if (selectedSlot==1){
                        ImageView imageView1 = findViewById(R.id.image1);
                        drawable1 = (BitmapDrawable) imageView1.getDrawable();
                    }
                    if (selectedSlot==2){
                        ImageView imageView2 = findViewById(R.id.image2);
                        drawable2 = (BitmapDrawable) imageView2.getDrawable();
                    }
                    if (selectedSlot==3){
                        ImageView imageView3 = findViewById(R.id.image3);
                        drawable3 = (BitmapDrawable) imageView3.getDrawable();
                    }
                    // The nested conditional picks drawable3 for any slot other than 1 or 2.
                    currentBitmap = ((BitmapDrawable)(selectedSlot==1 ? drawable1 : selectedSlot==2 ? drawable2 : drawable3)).getBitmap();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    byte[] byteArray = out.toByteArray();

                    // OutOfMemoryError is not an Exception, so it is rethrown as one to reach the
                    // catch below, which shows the message.
                    try {
                        os.write(byteArray, 0, byteArray.length);
                    } catch (OutOfMemoryError e) {
                        throw new Exception("out of memory");
                    }
                    os.writeBytes("\r\n");
                }

                //서버에 보내라
                os.writeBytes("--" + boundary + "--" + "\r\n");
                os.flush();

                //서버에서응답읽기
                InputStream is = con.getInputStream();
                int b;
                StringBuffer stringBuffer = new StringBuffer();
                // Each byte becomes one char in order, so an ASCII reply such as "OK" comes
                // through unchanged. onPostExecute only checks the result for null and never
                // parses it.
                while ((b = is.read())!=-1){
                    stringBuffer.append((char)b);
                }
                is.close();

                response = stringBuffer.toString().trim();
                os.close();
                con.disconnect();
            }catch (Exception ex){
                final String message = ex.getMessage();
                // doInBackground runs off the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ProfilePhotoView.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String response) {
            if(progressDialog!=null) progressDialog.dismiss();
            // Action 6 shows no toast here. Action 4 restarts this activity so onCreate reloads
            // the slots from the server. A failed upload (null) has shown its error already.
            if(response != null && (action==1 || action==2)) {
                Toast.makeText(getApplicationContext(), "등록되었습니다", Toast.LENGTH_SHORT).show();
            }else if(action==4){
                // Finishing and restarting with the same intent builds a new instance, whose
                // onCreate loads the slots again.
                Intent intent = getIntent();
                finish();
                startActivity(intent );
                overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_slide_up);
            }
        }

    }

    @Override
    public void onBackPressed(){
        // Back opens MainView explicitly and finishes this screen, instead of returning to
        // whatever was below it.
        startActivity(new Intent(ProfilePhotoView.this, MainView.class));
        finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_up);
    }

    private View.OnClickListener slotClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // A tap goes further only if consent is already on record or the checkbox is ticked.
            if(!agreed && !agreeCheckBox.isChecked()){
                Toast.makeText(getApplicationContext(), "프로필 사진 이용에 동의하여 주세요", Toast.LENGTH_LONG).show();
            }else{
                // Request code 0 means the popup's result carries the chosen action; it is handled
                // in onActivityResult.
                if(v.getId() == R.id.image1){
                    selectedSlot = 1;
                    Intent intent = new Intent(ProfilePhotoView.this, PopUpView.class);
                    ProfilePhotoView.this.startActivityForResult(intent, 0);
                }
                if(v.getId() == R.id.image2){
                    selectedSlot = 2;
                    Intent intent = new Intent(ProfilePhotoView.this, PopUpView.class);
                    ProfilePhotoView.this.startActivityForResult(intent, 0);
                }
                if(v.getId() == R.id.image3){
                    selectedSlot = 3;
                    Intent intent = new Intent(ProfilePhotoView.this, PopUpView.class);
                    ProfilePhotoView.this.startActivityForResult(intent, 0);
                }
            }
        }
    };

    /**
     * Request codes: 0 is the popup, 2 the gallery pick, 4 the camera capture and 1 the crop. Any
     * result other than RESULT_OK is ignored, so cancelling a step leaves the slot and fields as
     * they were.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == RESULT_OK){
            Drawable drawable1 = null, drawable2 = null, drawable3 = null;
            Bitmap bitmap;

            switch(requestCode) {
                case 1://start crop
                    try{
                        // The crop wrote into tempFile. The bitmap is shown in the slot before the
                        // upload, because UploadPhotoTask reads the image from the slot view.
                        photoUri = Uri.fromFile(tempFile);
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);

                        if (selectedSlot==1) photoView1.setImageBitmap(bitmap);
                        if (selectedSlot==2) photoView2.setImageBitmap(bitmap);
                        if (selectedSlot==3) photoView3.setImageBitmap(bitmap);

                        new ProfilePhotoView.UploadPhotoTask().execute();
                    }catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    File file = null;
                    // The crop output file is fixed here, before the picked image is copied, so
                    // request code 1 can find it.
                    tempFile = new File(getFilesDir(), "temp_crop.jpg");

                    try {
                        // A result without a data URI shows a toast, and the break leaves the
                        // switch.
                        if(data.getData() == null){
                            Toast.makeText(getApplicationContext(), "사진을 불러올 수 없습니다.\n일반 갤러리를 이용해주세요.", Toast.LENGTH_LONG).show();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String path = "";
                    try {
                        ContentResolver cr = this.getContentResolver();
                        MimeTypeMap mime = MimeTypeMap.getSingleton();

                        // The extension comes from the provider's MIME type. For example,
                        // "image/jpeg" gives "jpg" and a copy named GyApp.jpg in the files
                        // directory.
                        String filetype = mime.getExtensionFromMimeType(cr.getType(data.getData()));

                        file = new File(getFilesDir() + "/" + "GyApp." + filetype);

                        //기존 파일 삭제
                        if (file.exists() == true) {
                            file.delete();
                        }

                        InputStream inStream = getContentResolver().openInputStream(data.getData());
                        OutputStream outStream = new FileOutputStream(file);

                        // Copies the whole source as a stream, as any provider hands it over:
                        // from a file, a pipe or a download.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = inStream.read(buffer)) != -1) {
                            outStream.write(buffer, 0, read);
                        }

                        outStream.close();
                        inStream.close();

                        if (file.exists() == false) {
                            Toast.makeText(getApplicationContext(),
                                    "선택하신 파일은 원본파일이 존재하지 않습니다.",
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // path becomes non-empty only after the copy has finished. Any exception
                        // leaves it empty, which leads to the toast branch below.
                        path = "file://" + file.getPath();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(!path.equals("")) {
                        // The EXIF rotation is written into the copied pixels before cropping. The
                        // crop is then asked for a 1024 by 1024 output in tempFile, and its result
                        // arrives as request code 1.
                        rotateImageFile(Uri.fromFile(file));
                        Uri cropUri = Uri.fromFile(tempFile);

                        com.android.camera.CropImageIntentBuilder profileCropIntent = new com.android.camera.CropImageIntentBuilder(1024, 1024, cropUri);
                        profileCropIntent.setOutlineColor(R.color.colorBackground);
                        profileCropIntent.setSourceImage(Uri.fromFile(file));

                        startActivityForResult(profileCropIntent.getIntent(this), 1);
                    }else{
                        Toast.makeText(getApplicationContext(), "사진을 불러올 수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4://camera result
                    rotateImageFile(cameraUri);

                    tempFile = new File(getFilesDir(), "temp_crop.jpg");
                    Uri cameraCropUri = Uri.fromFile(tempFile);

                    com.android.camera.CropImageIntentBuilder cameraCropIntent = new com.android.camera.CropImageIntentBuilder(1024, 1024, cameraCropUri);
                    cameraCropIntent.setOutlineColor(R.color.colorBackground);
                    cameraCropIntent.setSourceImage(cameraUri);

                    startActivityForResult(cameraCropIntent.getIntent(this), 1);
                    break;
                case 0:
                    // The popup returns its choice as the "action" int extra. The blocks below
                    // each check it with their own if, not else-if.
                    action = data.getExtras().getInt("action");

                    if(action==1){
                        // setAction replaces ACTION_PICK, so the chooser opens GET_CONTENT for any
                        // image type. The pick comes back as request code 2.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
                    }
                    if(action==2){
                        // When permission is missing, it is only requested; the camera does not
                        // start. onRequestPermissionsResult shows a toast and nothing more, so the
                        // user has to choose the camera again.
                        if (ContextCompat.checkSelfPermission(this,  Manifest.permission.CAMERA)== PackageManager.PERMISSION_DENIED) {
                            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},0);
                        }else{
                            // 카메라 액티비티를 실행시켜주는 코드
                            Intent intent = new Intent ("android.media.action.IMAGE_CAPTURE");
                            if(intent.resolveActivity (getPackageManager ()) != null){
                                File tmpFile = null;
                                try{
                                    // A failure to create the file shows its message, and tmpFile
                                    // stays null, so the camera is not started.
                                    tmpFile = createTempImageFile();
                                }catch(IOException ex){
                                    Toast.makeText (getApplicationContext (),ex.getMessage (),Toast.LENGTH_SHORT).show ();
                                }
                                if(tmpFile != null){
                                    cameraUri = Uri.fromFile (tmpFile);
                                    intent.putExtra (MediaStore.EXTRA_OUTPUT,
                                            FileProvider.getUriForFile(ProfilePhotoView.this, this.getApplicationContext().getPackageName() + ".fileprovider", tmpFile));
                                    startActivityForResult(intent,4);
                                }
                            }
                        }
                    }

                    if(action==3){
                        // The viewer gets the slot URL as a one-element "URL" array. Slot 3 also
                        // adds NUM 0.
                        Intent intent = new Intent(getApplicationContext(), BigPhotoView.class);
                        if(selectedSlot==1){
                            String photos[] = {""};
                            photos[0] = photoUrl1;
                            intent.putExtra("URL", photos);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_slide_up);
                        }
                        if(selectedSlot==2){
                            String photos[] = {""};
                            photos[0] = photoUrl2;
                            intent.putExtra("URL", photos);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_slide_up);
                        }
                        if(selectedSlot==3){
                            String photos[] = {""};
                            photos[0] = photoUrl3;
                            intent.putExtra("URL", photos);
                            intent.putExtra("NUM", 0);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_slide_up);
                        }
                    }
                    if(action==4){
                        // A URL containing "no_img" after its first character marks an empty slot,
                        // so delete and rotate are skipped for it. indexOf returns -1 when absent
                        // and 0 when the URL starts with it, and neither passes > 0. Until the
                        // slots have loaded, the URLs are null and both are skipped too.
                        if(photoUrl1 != null && !(((selectedSlot==1 && (photoUrl1.indexOf("no_img")>0)) ||
                                (selectedSlot==2 && (photoUrl2.indexOf("no_img")>0)) ||
                                (selectedSlot==3 && (photoUrl3.indexOf("no_img")>0))))){
                            new ProfilePhotoView.UploadPhotoTask().execute();
                        }
                    }
                    if(action==6){
                        // This uses the same empty-slot and not-yet-loaded check as delete.
                        if(photoUrl1 != null && !(((selectedSlot==1 && (photoUrl1.indexOf("no_img")>0)) ||
                                (selectedSlot==2 && (photoUrl2.indexOf("no_img")>0)) ||
                                (selectedSlot==3 && (photoUrl3.indexOf("no_img")>0))))){
                            if (selectedSlot==1) drawable1 = photoView1.getDrawable();
                            if (selectedSlot==2) drawable2 = photoView2.getDrawable();
                            if (selectedSlot==3) drawable3 = photoView3.getDrawable();
                            // The slot's current image is turned 90 degrees clockwise. The view
                            // shows the new bitmap before the upload, and the upload then reads it
                            // back from the view.
                            currentBitmap = ((BitmapDrawable)(selectedSlot==1 ? drawable1 : selectedSlot==2 ? drawable2 : drawable3)).getBitmap();
                            bitmap = rotateBitmap(currentBitmap, 90);
                            if (selectedSlot==1) photoView1.setImageBitmap(bitmap);
                            if (selectedSlot==2) photoView2.setImageBitmap(bitmap);
                            if (selectedSlot==3) photoView3.setImageBitmap(bitmap);
                            new ProfilePhotoView.UploadPhotoTask().execute();
                        }
                    }
                    break;
            }
        }
    }
    /**
     * Decodes the image at the URI's path, turns it by the angle in its EXIF orientation tag, and
     * writes it back over the same path as a JPEG at quality 100. With no tag, the angle is 0 and
     * the image is re-encoded upright. Errors, including OutOfMemoryError, are printed and leave
     * the file as it was or partly written.
     */
    private void rotateImageFile(Uri f){
        try {
            String path = f.getPath();
            // file -> bitmap
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // a picture that can't be decoded is left as it is, not written over
            if (bitmap == null) {
                return;
            }

            // bitmap -> rotate(bitmap, angle) -> file
            ExifInterface exif = new ExifInterface(path);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = exifToDegrees(exifOrientation);
            Bitmap rotateBit = rotateBitmap(bitmap, exifDegree);

            try {
                File copyFile = new File(f.getPath());
                FileOutputStream out = new FileOutputStream(copyFile);
                rotateBit.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
                out.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Maps the three pure-rotation EXIF orientations to 90, 180 and 270 degrees. Mirrored,
     * transposed, normal and unknown values all give 0, so no rotation happens for them.
     */
    public int exifToDegrees(int exifOrientation) {
        int degree = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degree = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degree = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degree = 270;
        }
        return degree;
    }
    /**
     * Rotates around the bitmap's centre with filtering. A rotation of 90 turns a 400 by 300
     * bitmap into 300 by 400. When a new bitmap is made, the input is recycled, so callers must
     * use only the returned one. A degree of 0, a null input or an OutOfMemoryError returns the
     * input unchanged.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // keep the original bitmap when there is not enough memory
            }
        }
        return bitmap;
    }

    private File createTempImageFile() throws IOException {
        // 파일 중복이 아니게 만들어주기위해서 이름에 시간을 넣어줌
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String ImageFileName = "temp_" + timeStamp;
        // 파일 만들어줌
        File storageDir = ProfilePhotoView.this.getFilesDir();
        File imageFile = File.createTempFile(ImageFileName, ".jpg", storageDir);

        String mCurrentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 0:
                // Request code 0 is the camera permission request made in onActivityResult. An
                // interrupted request comes back with no results.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "카메라 권한이 승인됨", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "카메라 권한이 없습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Set just before the camera starts and read when its result arrives with request code 4.
     */
    private Uri cameraUri;
}
