/*
 * Uploads profile, group and channel pictures to an S3 bucket and downloads profile pictures from
 * it, one download at a time, then stores each picture either as files with a thumbnail on
 * external storage or as bytes in the database, and broadcasts progress, success and failure
 * inside the app. initTransferService must run before any transfer, because it fills the static
 * client, TransferUtility and bucket that uploadProfile and downloadProfile use. Downloads pass
 * through a static queue and a busy flag guarded by the class lock: enqueue adds an id,
 * processQueue starts the head only when nothing runs, and the download thread or saveProfileImage
 * clears busy and calls processQueue again. A finished upload also sends the matching profile,
 * group or channel request through a new ServerConnection.
 */
package com.calbelia.sync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.ca.Utils.CSEvents;
import com.calbelia.core.CallHelper;
import com.calbelia.core.ContactSession;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.RequestEncoder;
import com.calbelia.common.AppConstants;
import com.calbelia.util.FileUtils;
import com.calbelia.services.CACommonService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedList;

/**
 * All state is static, so every instance shares one client, one bucket and one download queue, and
 * a download enqueued through any instance waits behind those of the others.
 */
public class ProfileImageTransfer {

    /**
     * Null until initTransferService runs; uploadProfile and downloadProfile call it directly, so
     * either fails on its worker thread if it is still null.
     */
    static TransferUtility transferUtility = null;
    static AmazonS3 s3Client = null;
    static String bucket = "";
    /**
     * Ids waiting to download, oldest first; reads and writes happen under the
     * ProfileImageTransfer.class lock.
     */
    static LinkedList<String> queue = new LinkedList<String>();
    /**
     * True from the moment processQueue hands an id to downloadProfile until that download fails
     * or its save step ends, so at most one download is in flight.
     */
    static boolean busy = false;

    /**
     * Builds a new client and TransferUtility on each call and replaces the static ones, so every
     * later transfer uses the newest settings.
     */
    public static void initTransferService() {
        //to connect AWS
        BasicAWSCredentials credentials = new BasicAWSCredentials(AppConstants.awsAccessKey, AppConstants.awsSecretKey);
        bucket = AppConstants.s3Bucket;
        s3Client = new AmazonS3Client(credentials);
        Region region = Region.getRegion(AppConstants.awsRegion);
        s3Client.setRegion(region);
        //an S3 server of one's own (S3Proxy in the tests): path-style access, the client keeps its region
        String endpoint = CallDatabase.getSetting("setings_s3endpoint");
        // With no endpoint setting the client stays on the regional AWS endpoint; with one, the
        // region is still used for request signing while addressing switches to path style.
        if (!endpoint.equals("")) {
            s3Client.setEndpoint(endpoint);
            ((AmazonS3Client) s3Client).setSignerRegionOverride(region.getName());
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        AppConstants.logger.info("region:" + region);
        transferUtility = TransferUtility.builder()
                .context(CACommonService.appContext)
                .s3Client(s3Client)
                .build();
        // Sets up the SDK's network loss handler for the app context, which TransferUtility uses
        // to pause transfers when the connection drops and resume them when it returns.
        TransferNetworkLossHandler.getInstance(CACommonService.appContext);
    }

    /** A TransferUtility set up afresh by initTransferService, for the chat files too. */
    public static TransferUtility getTransferUtility() {
        // Each call rebuilds the client and utility, so the shared instances also change for
        // profile transfers.
        initTransferService();
        return transferUtility;
    }

    /** The bucket initTransferService set up. */
    public static String getBucket() {
        return bucket;
    }

    public static void placeholder(String p) {
    }

    /**
     * Empty ids are dropped here, so the queue never holds one; the id is added under the lock,
     * and processQueue then takes the lock again to decide whether to start it.
     */
    public void enqueue(String imageid) {
        if (!imageid.equals("")) {
            synchronized (ProfileImageTransfer.class) {
                queue.add(imageid);
            }
            processQueue();
        }
    }

    /** Starts the next download unless one runs; the transfer and save threads call it too. */
    private void processQueue() {
        synchronized (ProfileImageTransfer.class) {
            // Nothing starts while the queue is empty, a download is already running or downloads
            // are paused; the id stays queued until a later processQueue call.
            if (queue.isEmpty() || busy || AppConstants.downloadsPaused) {
                AppConstants.logger.info("yes in queee");
            } else {
                // busy is set before the download thread exists, so a concurrent enqueue cannot
                // start a second download, and the head is removed while the lock is still held.
                busy = true;
                downloadProfile(queue.getFirst());
                queue.removeFirst();
            }
        }

    }

    /**
     * Returns at once; the upload runs on its own thread, and the result arrives only as local
     * broadcasts plus, for known types, a server request. type selects the request: contact,
     * editgroup, creategroup, createchannel or editchannel. Uploads never touch the download queue
     * or busy.
     */
    public void uploadProfile(final String imageid, final String filepath, final String name, final String description, final String type, final String groupid, final int ctype) {
        //to upload image to S3 using TransferUtility library
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty path starts nothing and sends no broadcast at all.
                    if (!filepath.equals("")) {
                        AppConstants.logger.info("file length:" + new File(filepath).length());
                        // The object key is imageid, the same key downloadProfile later asks for,
                        // so the id must be unique per picture.
                        final TransferObserver uploadObserver = transferUtility.upload(bucket, imageid, new File(filepath));
                        AppConstants.logger.info("uploadobserver:" + uploadObserver);
                        uploadObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                // Only COMPLETED is handled here; other states such as IN_PROGRESS
                                // or PAUSED pass without action.
                                if (state == TransferState.COMPLETED) {
                                    AppConstants.logger.info("Status upload completed with id:" + imageid);
                                    //uploaded, now send the profile image update to the server
                                    saveProfileImage(imageid, new File(filepath).getAbsolutePath(), false);
                                    // Before sending the profile request, the pending name, status
                                    // and image id are stored in ContactSession. editgroup and
                                    // editchannel send nothing when groupid is empty, and an
                                    // unrecognised type sends no request.
                                    if (type.equals("contact")) {
                                        ContactSession.pendingName = name;
                                        ContactSession.pendingStatus = description;
                                        ContactSession.pendingImageId = imageid;
                                        new ServerConnection().sendRequest(new RequestEncoder().buildSetProfileRequest(name, description, imageid));


                                    } else if (type.equals("editgroup")) {
                                        if (!groupid.equals("")) {
                                            new ServerConnection().sendRequest(new RequestEncoder().buildUpdateGroupInfoRequest(groupid, AppConstants.currentUserId, name, imageid));
                                        }
                                    } else if (type.equals("creategroup")) {
                                        new ServerConnection().sendRequest(new RequestEncoder().buildCreateGroupRequest(name, groupid, imageid));
                                    } else if (type.equals("createchannel")) {
                                        new ServerConnection().sendRequest(new RequestEncoder().buildCreateUserChannelRequest(name, groupid, description, CallHelper.channelType(ctype), imageid));
                                    } else if (type.equals("editchannel")) {
                                        if (!groupid.equals("")) {
                                            new ServerConnection().sendRequest(new RequestEncoder().buildUpdateChannelInfoRequest(groupid, name, description, CallHelper.channelType(ctype), imageid));
                                        }
                                    }

                                    // The listener is removed before the broadcast, so later state
                                    // changes for this transfer reach no code here.
                                    uploadObserver.cleanTransferListener();
                                    AppConstants.logger.info("Upload profile success");
                                    // Maps each of the five known types to itself and any other
                                    // value to "unknown"; for example type "avatar" is broadcast
                                    // as profiletype "unknown".
                                    String ptype = "unknown";
                                    if (type.equals("contact")) {
                                        ptype = "contact";
                                    } else if (type.equals("editgroup")) {
                                        ptype = "editgroup";
                                    } else if (type.equals("creategroup")) {
                                        ptype = "creategroup";
                                    } else if (type.equals("createchannel")) {
                                        ptype = "createchannel";
                                    } else if (type.equals("editchannel")) {
                                        ptype = "editchannel";
                                    }

                                    Intent in = new Intent(CSEvents.CSPROFILE_UPLOADSUCCESS);
                                    in.putExtra("profiletype", ptype);
                                    in.putExtra("imageid", imageid);
                                    in.putExtra("filepath", filepath);
                                    in.putExtra("transferpercentage", 100);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(in);

                                    //remove the uploaded object from S3
                                    CallHelper.deleteS3Object(s3Client, bucket, imageid);
                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                // Worked example: 512 of 2048 bytes gives 512/2048*100 = 25. With
                                // bytesTotal 0 and bytesCurrent 0 the float division yields NaN,
                                // which casts to 0.
                                int percentage = 0;
                                try {
                                    percentage = (int) ((float) bytesCurrent / (float) bytesTotal * 100f);
                                } catch (Exception ex) {
                                }
                                AppConstants.logger.info("Upload profile Progress:" + percentage);
                                try {
                                    String ptype = "unknown";
                                    if (type.equals("contact")) {
                                        ptype = "contact";
                                    } else if (type.equals("editgroup")) {
                                        ptype = "editgroup";
                                    } else if (type.equals("creategroup")) {
                                        ptype = "creategroup";
                                    } else if (type.equals("createchannel")) {
                                        ptype = "createchannel";
                                    } else if (type.equals("editchannel")) {
                                        ptype = "editchannel";
                                    }

                                    Intent in = new Intent(CSEvents.CSPROFILE_UPLOADPROGRESS);
                                    in.putExtra("profiletype", ptype);
                                    in.putExtra("imageid", imageid);
                                    in.putExtra("filepath", filepath);
                                    in.putExtra("transferpercentage", percentage);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(in);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                // On failure the same server request as on success is still sent
                                // with this imageid, but the picture is not stored locally and the
                                // S3 object is not deleted.
                                AppConstants.logger.info("Status upload completed with error id:" + imageid);
                                if (type.equals("contact")) {
                                    ContactSession.pendingName = name;
                                    ContactSession.pendingStatus = description;
                                    ContactSession.pendingImageId = imageid;
                                    new ServerConnection().sendRequest(new RequestEncoder().buildSetProfileRequest(name, description, imageid));

                                } else if (type.equals("editgroup")) {
                                    if (!groupid.equals("")) {
                                        new ServerConnection().sendRequest(new RequestEncoder().buildUpdateGroupInfoRequest(groupid, AppConstants.currentUserId, name, imageid));
                                    }
                                } else if (type.equals("creategroup")) {
                                    new ServerConnection().sendRequest(new RequestEncoder().buildCreateGroupRequest(name, groupid, imageid));
                                } else if (type.equals("createchannel")) {
                                    new ServerConnection().sendRequest(new RequestEncoder().buildCreateUserChannelRequest(name, groupid, description, CallHelper.channelType(ctype), imageid));
                                } else if (type.equals("editchannel")) {
                                    if (!groupid.equals("")) {
                                        new ServerConnection().sendRequest(new RequestEncoder().buildUpdateChannelInfoRequest(groupid, name, description, CallHelper.channelType(ctype), imageid));
                                    }
                                }


                                uploadObserver.cleanTransferListener();
                                try {
                                    AppConstants.logger.info("Upload profile failed");
                                    String ptype = "unknown";
                                    if (type.equals("contact")) {
                                        ptype = "contact";
                                    } else if (type.equals("editgroup")) {
                                        ptype = "editgroup";
                                    } else if (type.equals("creategroup")) {
                                        ptype = "creategroup";
                                    } else if (type.equals("createchannel")) {
                                        ptype = "createchannel";
                                    } else if (type.equals("editchannel")) {
                                        ptype = "editchannel";
                                    }

                                    Intent in = new Intent(CSEvents.CSPROFILE_UPLOADFILEFAILED);
                                    in.putExtra("profiletype", ptype);
                                    in.putExtra("imageid", imageid);
                                    in.putExtra("filepath", filepath);
                                    // A failed upload is reported with percentage 0 and the same
                                    // profiletype mapping as the success case.
                                    in.putExtra("transferpercentage", 0);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(in);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        });


                    }
                } catch (Exception ex) {
                    CallHelper.logException(ex);
                }
            }
        });
        t.start();

    }

    /**
     * Called only from processQueue with busy already set. Each failure path must clear busy and
     * call processQueue, or the queue stops for good.
     */
    private void downloadProfile(final String filename) {
        if (filename.equals("")) {
            processQueue();
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The folder is created before isInsideFolder, which resolves canonical
                        // paths under it.
                        CallHelper.createDirectory(AppConstants.downloadFolder);
                        // Rejects ids that resolve outside the download folder or to the folder
                        // itself, for example "../x" or ".", logs them and moves on to the next
                        // queued id.
                        if (!isInsideFolder(AppConstants.downloadFolder, filename)) {
                            AppConstants.logger.info("invalid image id:" + filename);
                            busy = false;
                            processQueue();
                            return;
                        }
                        // The file is named after the id, so a second download of the same id
                        // overwrites the earlier file.
                        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConstants.downloadFolder + File.separator + filename);
                        final TransferObserver downloadObserver = transferUtility.download(bucket, filename, file);
                        downloadObserver.setTransferListener(new TransferListener() {
                            @Override
                            public void onStateChanged(int id, TransferState state) {
                                if (state == TransferState.COMPLETED) {
                                    AppConstants.logger.info("download Status completed with id:" + filename);
                                    AppConstants.logger.info("file.getAbsolutePath():" + file.getAbsolutePath());
                                    // deletefile is true here, so saveProfileImage removes this
                                    // download file after storing its content, then clears busy
                                    // and starts the next download from its finally block.
                                    saveProfileImage(filename, file.getAbsolutePath(), true);
                                    downloadObserver.cleanTransferListener();
                                    AppConstants.logger.info("download profile success");
                                    try {
                                        // Downloads carry no type, so profiletype is always
                                        // "unknown" in every download broadcast.
                                        String ptype = "unknown";


                                        Intent in = new Intent(CSEvents.CSPROFILE_DOWNLOADSUCCESS);
                                        in.putExtra("profiletype", ptype);
                                        in.putExtra("imageid", filename);
                                        in.putExtra("filepath", file.getAbsolutePath());
                                        in.putExtra("transferpercentage", 100);
                                        LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(in);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                }
                            }

                            @Override
                            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                int percentage = 0;
                                try {
                                    // Same calculation as the upload: bytesCurrent 300 of 1200
                                    // gives 25.
                                    percentage = (int) ((float) bytesCurrent / (float) bytesTotal * 100f);
                                } catch (Exception ex) {
                                }
                                AppConstants.logger.info("download profile Progress:" + percentage);
                                try {
                                    String ptype = "unknown";



                                    Intent in = new Intent(CSEvents.CSPROFILE_DOWNLOADPROGRESS);
                                    in.putExtra("profiletype", ptype);
                                    in.putExtra("imageid", filename);
                                    in.putExtra("filepath", file.getAbsolutePath());
                                    in.putExtra("transferpercentage", percentage);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(in);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                            @Override
                            public void onError(int id, Exception ex) {
                                // busy is cleared before anything else so that the processQueue
                                // call below can start the next id.
                                busy = false;
                                if (file.exists()) {
                                    file.delete();
                                }
                                // Stores an empty record for the id and flags it in
                                // imagependingdownload, so the database keeps track that this
                                // picture still has not arrived.
                                CallDatabase.saveImage(filename, new byte[0], true, "", "");
                                CallDatabase.updateImageColumn(filename, "imagependingdownload", "1");
                                // The next download is started before the failure broadcasts go
                                // out.
                                processQueue();
                                Intent local = new Intent("imagesdbnotupdated");
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(local);
                                downloadObserver.cleanTransferListener();
                                try {
                                    String ptype = "unknown";
                                    Intent in = new Intent(CSEvents.CSPROFILE_DOWNLOADFAILED);
                                    in.putExtra("profiletype", ptype);
                                    in.putExtra("imageid", filename);
                                    in.putExtra("filepath", file.getAbsolutePath());
                                    in.putExtra("transferpercentage", 0);
                                    LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(in);
                                } catch (Exception ex2) {
                                    ex2.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception ex) {
                        CallHelper.logException(ex);
                        busy = false;
                        processQueue();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Canonical paths resolve "." and ".." and follow symbolic links. Example: folder "pics" and
     * name "a.jpg" give .../pics/a.jpg, which is inside; name "../b" gives .../b, which is not.
     * The trailing separator keeps a sibling such as "pics2" from matching "pics". IOException
     * from path resolution goes to the caller, and both callers catch it.
     */
    private static boolean isInsideFolder(String folder, String name) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory() + File.separator + folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        return target.getPath().startsWith(base.getPath() + File.separator);
    }

    /**
     * Runs on its own thread. deletefile is true only for downloads, and in that case it also
     * decides whether busy is released. For uploads the caller's file is kept.
     */
    private void saveProfileImage(final String imageid, final String filepath, final boolean deletefile) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppConstants.logger.info("filepath here:" + filepath);
                    // A value of 1 stores files and paths; any other value stores the whole file
                    // as bytes in the database.
                    if (CallDatabase.getIntSetting("setings_profile_save_in_sdcard") == 1) {
                        //save to SDCARD
                        AppConstants.logger.info("using sdcard to save profile pics");
                        // If the source is missing or the id would leave either profile folder,
                        // sdcard mode stores nothing and sends no broadcast, although a downloaded
                        // file is still deleted below.
                        if (filepath != null && new File(filepath).exists()
                                && isInsideFolder(AppConstants.profileFolder, imageid)
                                && isInsideFolder(AppConstants.profileThumbFolder, imageid)) {
                            CallHelper.createDirectory(AppConstants.profileFolder);
                            CallHelper.createDirectory(AppConstants.profileThumbFolder);
                            String filepath_new = Environment.getExternalStorageDirectory() + File.separator + AppConstants.profileFolder + File.separator + imageid;
                            FileUtils.copyFile(new File(filepath), new File(filepath_new));

                            String thumbpath = Environment.getExternalStorageDirectory() + File.separator + AppConstants.profileThumbFolder + File.separator + imageid;
                            try {
                                AppConstants.logger.info("profile actual size:" + new File(filepath).length());
                                // The thumbnail is decoded through CallDatabase.decodeScaledBitmap
                                // with 96 by 96 and written as JPEG at quality 100 under the same
                                // id in the thumbnail folder.
                                Bitmap bmp = CallDatabase.decodeScaledBitmap(filepath, 96, 96);
                                try (OutputStream os = new BufferedOutputStream(new FileOutputStream(thumbpath))) {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                }
                                AppConstants.logger.info("profile thumb size:" + new File(thumbpath).length());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // In this mode the database row carries empty bytes and the two file
                            // paths; the copied picture and thumbnail hold the content.
                            CallDatabase.saveImage(imageid, new byte[0], true, filepath_new, thumbpath);
                            Intent local = new Intent(CSEvents.CSCLIENT_IMAGESDBUPDATED);
                            local.putExtra("imageid", imageid);
                            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(local);

                        }
                    } else {
                        AppConstants.logger.info("using db to save profile pics");
                        // Reads the whole file into memory, so a large picture costs that much
                        // heap; the row gets no file paths.
                        CallDatabase.saveImage(imageid, Files.readAllBytes(new File(filepath).toPath()), false, "", "");
                    }


                    // Runs after either storage mode, so a download's file is removed once its
                    // content has been copied or read.
                    if (new File(filepath).exists() && deletefile) {
                        new File(filepath).delete();
                    }
                } catch (Exception ex) {
                    CallHelper.logException(ex);
                } finally {
                    // a download (deletefile) is over: the next one may start; an upload never held the queue
                    if (deletefile) {
                        busy = false;
                        processQueue();
                    }
                }
            }
        });
        t.start();

    }
}
