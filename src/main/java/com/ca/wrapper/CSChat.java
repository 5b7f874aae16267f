package com.ca.wrapper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ca.Utils.CSConstants;
import com.ca.Utils.CSEvents;
import com.ca.dao.CSChatContact;
import com.ca.dao.CSLocation;
import com.calbelia.FileTransferUtils;
import com.calbelia.common.AppConstants;
import com.calbelia.core.CallHelper;
import com.calbelia.core.CallSignaling;
import com.calbelia.db.CallDatabase;
import com.calbelia.protocol.MessagingProto.ChatMessageType;
import com.calbelia.services.CACommonService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSChat {
    private CallSignaling IAmLiveCoreSendObj = new CallSignaling();
    private CallHelper IAmLiveCoreObj = new CallHelper();
    private FileTransferUtils CSFileTransferUtilsObj = new FileTransferUtils();

    /*
     *Sends a message to the number/group.
     * Messages longer than 16000 characters are truncated.
     * @param destination: the destination number or group id
     * @param messagetext : message to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendMessage(String destination, String messagetext, boolean isGroup) {
        try {
            // Caps the text at 16000 characters. A 16005-character message goes out as its first
            // 16000 characters. A null text throws inside the try, and the method returns false.
            if (messagetext.length() > 16000)
                messagetext = messagetext.substring(0, 16000);
            if (isGroup) {
                // A group destination must already exist in the local groups table. Otherwise
                // nothing is sent.
                Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();

                // Message type 1 marks plain text. sendContact uses 6 for the same send calls.
                return IAmLiveCoreSendObj.sendGroupMessage(destination, messagetext, ChatMessageType.E_TEXT.ordinal());
            } else
                return IAmLiveCoreSendObj.sendContactMessage(destination, messagetext, ChatMessageType.E_TEXT.ordinal());
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Sends a location to the number/group.
     * @param destination: the destination number or group id
     * @param csLocation : Location to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendLocation(String destination, CSLocation csLocation, boolean isGroup) {
        try {
            // A null location or destination fails fast. A location whose latitude or longitude is
            // null throws on unboxing, and the method returns false.
            if (csLocation == null || destination == null)
                return false;
            if (isGroup) {
                Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();
            }
            String messageToSend = "";

            Double oLat = csLocation.getLat();
            Double oLon = csLocation.getLng();
            String sAddress = csLocation.getAddress();

            // The location goes out as a JSON object with the keys "lat", "lon" and "address".
            JSONObject object = new JSONObject();
            object.put("lat", oLat.doubleValue());
            object.put("lon", oLon.doubleValue());
            object.put("address", sAddress);
            messageToSend = object.toString();

            AppConstants.logger.info("Final Location before sending:" + messageToSend);
            if (messageToSend.equals(""))
                return false;
            else {
                // Fresh random names per call, so repeated sends of the same location never share
                // thumbnail or file names.
                String uniqueThumnailName = "thumbainal" + UUID.randomUUID().toString();
                String uniqueFileName = UUID.randomUUID().toString();
                if (isGroup)
                    CSFileTransferUtilsObj.sendLocation(destination, messageToSend, oLat, oLon, "Group", uniqueFileName, uniqueThumnailName);
                else
                    CSFileTransferUtilsObj.sendLocation(destination, messageToSend, oLat, oLon, "Contact", uniqueFileName, uniqueThumnailName);
                // True means the transfer was handed off. The result of the file transfer call is
                // not checked here.
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Sends a contact card to the number/group.
     * @param destination: the destination number or group id
     * @param csContact : contact to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendContact(String destination, CSChatContact csContact, boolean isGroup) {
        try {
            if (csContact == null || destination == null)
                return false;
            if (isGroup) {
                Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();
            }
            String messageToSend = "";
            String csContactname = csContact.getName();
            // A contact whose number or label list is null throws in the loops below, and the
            // method returns false.
            List<String> csContactNumbers = csContact.getNumbers();
            List<String> csContactLabels = csContact.getLabels();

            // The payload is a JSON object with "name", plus parallel "numbers" and "labels"
            // arrays in list order.
            JSONObject object = new JSONObject();
            object.put("name", csContactname);
            JSONArray numbers = new JSONArray();
            JSONArray labels = new JSONArray();

            for (String sTmp : csContactNumbers)
                numbers.put(sTmp);
            for (String sTmp : csContactLabels)
                labels.put(sTmp);
            object.put("numbers", numbers);
            object.put("labels", labels);
            messageToSend = object.toString();
            AppConstants.logger.info("MEssage:" + messageToSend);
            if (messageToSend.equals(""))
                return false;
            else {
                if (isGroup)
                    return IAmLiveCoreSendObj.sendGroupMessage(destination, messageToSend, ChatMessageType.E_CONTACT.ordinal());
                else
                    return IAmLiveCoreSendObj.sendContactMessage(destination, messageToSend, ChatMessageType.E_CONTACT.ordinal());
            }
        } catch (Exception e) {
            CallHelper.logException(e);
            return false;
        }
    }

    /*
     *Sends a photo to the number/group.
     * @param destination: the destination number or group id
     * @param filepath : Photo path to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendPhoto(String destination, String filepath, boolean isGroup) {
        try {
            // Every file send needs storage permission. Without it, a CSCLIENT_PERMISSION_NEEDED
            // broadcast names the missing permission and the method returns false.
            if (ContextCompat.checkSelfPermission(CACommonService.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                AppConstants.logger.info("Permission missing: WRITE_EXTERNAL_STORAGE");
                Intent permissionNeededIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                permissionNeededIntent.putExtra("neededpermission", "WRITE_EXTERNAL_STORAGE");
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(permissionNeededIntent);
                return false;
            } else {
                if (isGroup) {
                    Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        return false;
                    }
                    cursor.close();
                }
                // A path that does not exist fails before any transfer starts. A null path throws
                // and also returns false.
                File filetocheck = new File(filepath);
                if (!filetocheck.exists())
                    return false;
                // File type 4 is photo, 5 is video, 7 is document and 8 is audio. downloadFile
                // maps these same codes back to storage folders.
                if (isGroup)
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_IMAGE.ordinal(), "Group");
                else
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_IMAGE.ordinal(), "Contact");
                // True only means the send was started. The outcome of sendFile is not checked.
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Sends a video to the number/group.
     * @param destination: the destination number or group id
     * @param filepath : video path to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendVideo(String destination, String filepath, boolean isGroup) {
        try {
            if (ContextCompat.checkSelfPermission(CACommonService.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                AppConstants.logger.info("Permission missing: WRITE_EXTERNAL_STORAGE");
                Intent permissionNeededIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                permissionNeededIntent.putExtra("neededpermission", "WRITE_EXTERNAL_STORAGE");
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(permissionNeededIntent);
                return false;
            } else {
                if (isGroup) {
                    Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        return false;
                    }
                    cursor.close();
                }
                File filetocheck = new File(filepath);
                if (!filetocheck.exists())
                    return false;
                if (isGroup)
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_VIDEO.ordinal(), "Group");
                else
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_VIDEO.ordinal(), "Contact");
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Sends a document to the number/group.
     * @param destination: the destination number or group id
     * @param filepath : document path to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendDocument(String destination, String filepath, boolean isGroup) {
        try {
            if (ContextCompat.checkSelfPermission(CACommonService.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                AppConstants.logger.info("Permission missing: WRITE_EXTERNAL_STORAGE");
                Intent permissionNeededIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                permissionNeededIntent.putExtra("neededpermission", "WRITE_EXTERNAL_STORAGE");
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(permissionNeededIntent);
                return false;
            } else {
                if (isGroup) {
                    Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        return false;
                    }
                    cursor.close();
                }
                AppConstants.logger.info("filepath is:" + filepath);
                File filetocheck = new File(filepath);
                if (!filetocheck.exists())
                    return false;
                if (isGroup)
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_DOCUMENT.ordinal(), "Group");
                else
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_DOCUMENT.ordinal(), "Contact");
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Sends a audio to the number/group.
     * @param destination: the destination number or group id
     * @param filepath : audio path to be sent
     * @param isGroup : True if the destination is a group. False otherwise
     * @return:
     * returns true on success, otherwise false
     */
    public boolean sendAudio(String destination, String filepath, boolean isGroup) {
        try {
            if (ContextCompat.checkSelfPermission(CACommonService.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                AppConstants.logger.info("Permission missing: WRITE_EXTERNAL_STORAGE");
                Intent permissionNeededIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                permissionNeededIntent.putExtra("neededpermission", "WRITE_EXTERNAL_STORAGE");
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(permissionNeededIntent);
                return false;
            } else {
                if (isGroup) {
                    Cursor cursor = CallDatabase.queryGroups("group_id", destination);
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        return false;
                    }
                    cursor.close();
                }
                File filetocheck = new File(filepath);
                if (!filetocheck.exists())
                    return false;
                if (isGroup)
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_AUDIO.ordinal(), "Group");
                else
                    CSFileTransferUtilsObj.sendFile(destination, filepath, ChatMessageType.E_AUDIO.ordinal(), "Contact");
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Returns a contact object from the chat id
     * @param chat_id:
     * Id of the chat
     * @return:
     * returns the contact
     */
    public CSChatContact getContactFromChatID(String chat_id) {
        return IAmLiveCoreObj.getContactFromChatId(chat_id);
    }

    /*
     *Returns a location object from the chat id
     * @param chat_id:
     * Id of the chat
     * @return:
     * returns the location
     */
    public CSLocation getLocationFromChatID(String chat_id) {
        return IAmLiveCoreObj.getLocationFromChatId(chat_id);
    }

    /*
     *Downloads the file in the chat
     * @param chatid:
     * Id of the chat
     */
    public void downloadFile(String chatid) {
        try {
            String filePath = "";
            if (ContextCompat.checkSelfPermission(CACommonService.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                if (filePath != null) {
                    // Runs on every call with permission, before the chat row is even looked up.
                    CallHelper.resetDownloadState();
                    CallDatabase.updateChatString(chatid, "download_file_path", filePath);
                }
                // Only the first matching row is read. An unknown chat id does nothing, apart from
                // the state reset and path update above.
                Cursor records = CallDatabase.queryChats("chat_id", chatid);
                if (records.getCount() > 0) {
                    records.moveToNext();
                    String fileKey = records.getString(records.getColumnIndexOrThrow("message"));
                    int messageType = records.getInt(records.getColumnIndexOrThrow("message_type"));
                    // 4: photo, 5: video, 7: document, 8: audio
                    if (messageType == ChatMessageType.E_IMAGE.ordinal() || messageType == ChatMessageType.E_VIDEO.ordinal()
                            || messageType == ChatMessageType.E_DOCUMENT.ordinal() || messageType == ChatMessageType.E_AUDIO.ordinal()) {
                        String baseDir;
                        // Each media type maps to its own folder under external storage. This uses
                        // the same type codes the send methods use: 4, 5, 7 and 8.
                        if (messageType == ChatMessageType.E_IMAGE.ordinal())
                            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.PHOTO_DIR;
                        else if (messageType == ChatMessageType.E_VIDEO.ordinal())
                            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.VIDEO_DIR;
                        else if (messageType == ChatMessageType.E_DOCUMENT.ordinal())
                            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.DOCUMENT_DIR;
                        else
                            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.AUDIO_DIR;
                        // The file name comes straight from the stored message. The result must go
                        // through the directory check below before anything is written.
                        filePath = baseDir + File.separator + fileKey;
                        // A message whose file key leaves the type's directory is only logged. No
                        // download starts and no failure broadcast is sent.
                        if (isInsideDirectory(baseDir, filePath)) {
                            // Only one download runs at a time. While another one is in progress,
                            // the transfer id is reset to 0 and listeners get
                            // CSCHAT_DOWNLOADFILEFAILED with the key, path and chat id instead.
                            if (!AppConstants.downloadInProgress) {
                                // The flag is set before the download starts, so the stored row
                                // already reflects the request when the download reports back.
                                CallDatabase.updateChatInt(chatid, "chatfileautosendorrecv", 1);
                                IAmLiveCoreObj.downloadChatFile(fileKey, filePath, chatid, 0);
                            } else {
                                CallDatabase.updateChatInt(chatid, "chatfiletransferid", 0);
                                Intent filedownloadFailedIntent = new Intent("CSCHAT_DOWNLOADFILEFAILED");
                                filedownloadFailedIntent.putExtra("filekey", fileKey);
                                filedownloadFailedIntent.putExtra("filepath", filePath);
                                filedownloadFailedIntent.putExtra("chatid", chatid);
                                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(filedownloadFailedIntent);
                            }
                        } else {
                            AppConstants.logger.info("Invalid file key for chat:" + chatid);
                        }
                    }
                }
                records.close();
            } else {
                AppConstants.logger.info("Permission missing: WRITE_EXTERNAL_STORAGE");
                Intent permissionNeededIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                permissionNeededIntent.putExtra("neededpermission", "WRITE_EXTERNAL_STORAGE");
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(permissionNeededIntent);
            }
        } catch (Exception e) {
            CallHelper.logException(e);
        }
    }

    /**
     * Resolves both paths to canonical form, so "..", "." and symbolic links are resolved before
     * comparing. Appending the separator makes the match require a whole directory name: with base
     * "/sdcard/Photos", "/sdcard/Photos/a.jpg" passes, while "/sdcard/PhotosOld/a.jpg" and
     * "/sdcard/Photos/../x" do not. A path equal to the base itself also fails. Canonicalisation
     * can throw IOException, which the caller's catch logs.
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /*
     *Pauses the inprogress file transfer in the chat
     * @param chatid:
     * Id of the chat
     * @return:
     * returns true or false
     */
    public boolean pauseTransfer(String chatid) {
        try {
            int transferState = 0;
            String transferDirection = "upload";
            int isSender = -1;

            Cursor cursor = CallDatabase.queryChats("chat_id", chatid);
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                isSender = cursor.getInt(cursor.getColumnIndexOrThrow("isSender"));
            }
            cursor.close();
            // isSender decides the direction: 1 means upload and 0 means download. A missing row
            // leaves -1, so the call returns false with no broadcast.
            if (isSender == 1)
                transferDirection = "upload";
            else if (isSender == 0)
                transferDirection = "download";
            else
                return false;

            // State 0 here, 1 in resumeTransfer and 2 in cancelTransfer. The broadcast state uses
            // the enum ordinal, not this number, so both must stay in step.
            boolean result = IAmLiveCoreObj.changeTransferState(chatid, transferState, transferDirection);
            AppConstants.logger.info("pauseTransfer result:" + result);
            // Sent on success and on failure alike. RESULTCODE is 1 for success and 4 for failure,
            // and listeners tell the operations apart by "state".
            Intent stateChangedIntent = new Intent(CSEvents.CSCHAT_FT_TX_STATE_CHANGED);
            if (result) {
                stateChangedIntent.putExtra("RESULT", "success");
                stateChangedIntent.putExtra("RESULTCODE", 1);
            } else {
                stateChangedIntent.putExtra("RESULT", "failure");
                stateChangedIntent.putExtra("RESULTCODE", 4);
            }
            stateChangedIntent.putExtra("chatid", chatid);
            stateChangedIntent.putExtra("state", CSConstants.CSCHAT_FT_TX_STATE.PAUSE.ordinal());
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(stateChangedIntent);

            return result;
        } catch (Exception e) {
            CallHelper.logException(e);
            return false;
        }
    }

    /*
     *Resumes the inprogress file transfer in the chat
     * @param chatid:
     * Id of the chat
     * @return:
     * returns true or false
     */
    public boolean resumeTransfer(String chatid) {
        try {
            // Only resume needs storage permission. Pause and cancel go ahead without it.
            if (ContextCompat.checkSelfPermission(CACommonService.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                int transferState = 1;
                String transferDirection = "upload";
                int isSender = -1;

                Cursor cursor = CallDatabase.queryChats("chat_id", chatid);
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    isSender = cursor.getInt(cursor.getColumnIndexOrThrow("isSender"));
                }
                cursor.close();
                // Same direction rule as pauseTransfer: 1 is upload, 0 is download, and anything
                // else fails without a broadcast.
                if (isSender == 1)
                    transferDirection = "upload";
                else if (isSender == 0)
                    transferDirection = "download";
                else
                    return false;

                boolean result = IAmLiveCoreObj.changeTransferState(chatid, transferState, transferDirection);
                AppConstants.logger.info("resumeTransfer result:" + result);
                Intent stateChangedIntent = new Intent(CSEvents.CSCHAT_FT_TX_STATE_CHANGED);
                if (result) {
                    stateChangedIntent.putExtra("RESULT", "success");
                    stateChangedIntent.putExtra("RESULTCODE", 1);
                } else {
                    stateChangedIntent.putExtra("RESULT", "failure");
                    stateChangedIntent.putExtra("RESULTCODE", 4);
                }
                stateChangedIntent.putExtra("chatid", chatid);
                stateChangedIntent.putExtra("state", CSConstants.CSCHAT_FT_TX_STATE.RESUME.ordinal());
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(stateChangedIntent);

                return result;
            } else {
                AppConstants.logger.info("Permission missing: WRITE_EXTERNAL_STORAGE");
                Intent permissionNeededIntent = new Intent(CSEvents.CSCLIENT_PERMISSION_NEEDED);
                permissionNeededIntent.putExtra("neededpermission", "WRITE_EXTERNAL_STORAGE");
                LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(permissionNeededIntent);
                return false;
            }
        } catch (Exception e) {
            CallHelper.logException(e);
            return false;
        }
    }

    /*
     *Cancels the inprogress file transfer in the chat
     * @param chatid:
     * Id of the chat
     * @return:
     * returns true or false
     */
    public boolean cancelTransfer(String chatid) {
        try {
            int transferState = 2;
            String transferDirection = "upload";
            int isSender = -1;

            Cursor cursor = CallDatabase.queryChats("chat_id", chatid);
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                isSender = cursor.getInt(cursor.getColumnIndexOrThrow("isSender"));
            }
            cursor.close();
            // Same direction rule as pauseTransfer. A chat with no row returns false before any
            // broadcast.
            if (isSender == 1)
                transferDirection = "upload";
            else if (isSender == 0)
                transferDirection = "download";
            else
                return false;

            boolean result = IAmLiveCoreObj.changeTransferState(chatid, transferState, transferDirection);
            AppConstants.logger.info("cancelTransfer result:" + result);
            Intent stateChangedIntent = new Intent(CSEvents.CSCHAT_FT_TX_STATE_CHANGED);
            if (result) {
                stateChangedIntent.putExtra("RESULT", "success");
                stateChangedIntent.putExtra("RESULTCODE", 1);
            } else {
                stateChangedIntent.putExtra("RESULT", "failure");
                stateChangedIntent.putExtra("RESULTCODE", 4);
            }
            stateChangedIntent.putExtra("chatid", chatid);
            stateChangedIntent.putExtra("state", CSConstants.CSCHAT_FT_TX_STATE.CANCEL.ordinal());
            LocalBroadcastManager.getInstance(CACommonService.appContext).sendBroadcast(stateChangedIntent);

            return result;
        } catch (Exception e) {
            CallHelper.logException(e);
            return false;
        }
    }

    /*
     *Sends a read receipt to the origin of the message
     * @param chatid:
     * Id of the chat
     * @return:
     * returns true or false
     */
    public boolean sendReadReceipt(String chatid) {
        try {
            boolean isReceived = true;
            int isGroup = 0;
            String recepient = "";
            Cursor cursor = CallDatabase.queryChats("chat_id", chatid);
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                // Receipts are only sent for messages this side received, meaning isSender is 0.
                // Messages we sent, or an unknown chat id, return false.
                int isSender = cursor.getInt(cursor.getColumnIndexOrThrow("isSender"));
                if (isSender == 0) {
                    // For a group message the receipt goes to the group id; otherwise it goes to
                    // the sender's number.
                    isGroup = cursor.getInt(cursor.getColumnIndexOrThrow("isGroupMessage"));

                    if (isGroup == 1)
                        recepient = cursor.getString(cursor.getColumnIndexOrThrow("destination_groupid"));
                    else
                        recepient = cursor.getString(cursor.getColumnIndexOrThrow("destination_number"));
                } else
                    isReceived = false;
            } else
                isReceived = false;
            cursor.close();
            if (!isReceived)
                return false;
            boolean sentStatus = false;

            // The group must still exist locally. Otherwise the method returns false and the chat
            // status is not changed.
            if (isGroup == 1) {
                Cursor cursor1 = CallDatabase.queryGroups("group_id", recepient);
                if (cursor1.getCount() <= 0) {
                    cursor1.close();
                    return false;
                }
                cursor1.close();

                sentStatus = IAmLiveCoreSendObj.sendGroupReadReceipt(recepient, chatid);
            } else
                sentStatus = IAmLiveCoreSendObj.sendContactReadReceipt(recepient, chatid);

            // The status is set to 5 even when sending the receipt returned false. The send result
            // is still what the caller gets back.
            CallDatabase.updateChatStatus(chatid, 5);

            return sentStatus;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Sends a presence request to the contacts
     * @param numberList:
     * list of numbers
     * @return:
     * returns true or false
     */
    public boolean getPresence(List<String> numberList) {
        try {
            return IAmLiveCoreSendObj.requestPresence(numberList);
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Returns the supported directories
     * @return:
     * JSON object containing results
     */
    public JSONObject getDirectoryListing() {
        // An exception while building still returns the partly filled object instead of null.
        JSONObject finalList = new JSONObject();
        try {
            JSONArray dirArray = new JSONArray();
            dirArray.put("Sent");
            dirArray.put("Received");

            JSONObject directories = new JSONObject();
            // The four media folders share one "Sent"/"Received" array instance. The profile photo
            // and thumbnail entries map to empty strings.
            directories.put("Images", dirArray);
            directories.put("Videos", dirArray);
            directories.put("Audios", dirArray);
            directories.put("Documents", dirArray);
            directories.put("Profile Photos", "");
            directories.put("Thumbnails", "");

            finalList.put(AppConstants.DIRECTORY_LISTING_KEY, directories);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalList;
    }

    /*
     *When a user is beginning to type a message
     * @param chatid:
     * the contact or group to notify
     * @param isGroup:
     * boolean flag to determine whether the destination is a group.
     * @param isTyping:
     * Is the user typing a message, or stopped
     */
    public void sendIsTyping(String chatid, boolean isGroup, boolean isTyping) {
        try {
            String from = "";
            String destinationGroup = "";

            // A group chat id is passed as the destination group with an empty sender. A contact
            // chat id is passed as the sender with an empty group.
            if (isGroup)
                destinationGroup = chatid;
            else
                from = chatid;

            IAmLiveCoreSendObj.sendIsTyping(from, destinationGroup, isTyping);
        } catch (Exception e) {

        }
    }

    /*
     *Deletes the chat messages matching the filter
     * @return:
     * returns true or false
     */
    public boolean deleteChatMessagebyfilter(String chatId, String columnName) {
        try {
            // Returns whatever the database call reports. Any exception is turned into false.
            return CallDatabase.deleteChatMessages(chatId, columnName);
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Enables download on files automatically in chat
     * @param enable: enables or disables
     * @return:
     * returns true or false
     */
    public boolean enableAutoDownloadOfFilesInChat(boolean enable) {
        try {
            // Stored as 1 when enabled and 0 when disabled. isAutoDownloadOfFilesInChatEnabled
            // reads it back by comparing with 1.
            if (enable)
                CallDatabase.setAutoDownloadFiles(1);
            else
                CallDatabase.setAutoDownloadFiles(0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Whether autodownload has been enabled on files in chat
     * @return:
     * returns true or false
     */
    public boolean isAutoDownloadOfFilesInChatEnabled() {
        // Any stored value other than 1 counts as disabled.
        if (CallDatabase.getAutoDownloadFiles() == 1)
            return true;
        else
            return false;
    }

    /*
     *Set the preferred network to download the file
     * @return:
     * returns true or false
     */
    public boolean setPreferredNWToDownloadFilesInChat(CSConstants.CHATFTDOWNLOADPREFNW chatftdownloadprefnw) {
        try {
            CallDatabase.setChatDownloadPreferredNetwork(chatftdownloadprefnw);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     *Returns the preferred network to download the file
     */
    public CSConstants.CHATFTDOWNLOADPREFNW getPreferredNWToDownloadFilesInChat() {
        return CallDatabase.getChatDownloadPreferredNetwork();
    }

    /*
     * Sends an SMS message to the given number.
     * Messages longer than 16000 characters are truncated.
     *
     * @param msisdn To which number we have to send message.
     *
     * @param destination The destination which is sent along with msisdn.
     *
     * @param messagetext text to be sent
     *
     * @param requestId request id sent along with the message
     */
    public boolean sendSMS(String msisdn, String destination, String messagetext, String requestId) {
        try {
            // Same 16000-character cap as sendMessage. A null text returns false.
            if (messagetext.length() > 16000)
                messagetext = messagetext.substring(0, 16000);
            AppConstants.logger.info("sendSMS" + msisdn + " message:" + messagetext);
            return IAmLiveCoreSendObj.sendSMS(msisdn, destination, messagetext, requestId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
