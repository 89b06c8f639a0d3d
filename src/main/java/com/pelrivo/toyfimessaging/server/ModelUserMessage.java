/*
 * Builds outgoing audio messages for the Parse "AudioMessages" class and wraps received ones for
 * playback. constructUserMessageObject attaches a WAV file, named from the message type's prefix
 * and a timestamp, and links it to a destination group. The constructor reads back the id,
 * creation date and file, then infers the sender and type from the file name alone. getUri,
 * cacheSync and uncache all use one path in the app cache directory built from the file name.
 * getUri's URI points at the local file only after cacheSync has written it.
 */
package com.pelrivo.toyfimessaging.server;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pelrivo.toyfimessaging.ToyApp;
import com.caldafen.util.FileLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelUserMessage
{
    /**
     * A type is recognised when its prefix appears in the file name; UNKNOWN has no prefix, so it
     * is never written or matched.
     */
    public enum MessageType {
        UNKNOWN(null),
        TOY("fortoy"),
        APP("forapp");

        public final String filePrefix;

        MessageType(String inFilePrefix) {
            filePrefix = inFilePrefix;
        }
    }

    public static final String CLASSNAME = "AudioMessages";

    public enum Field {
        GROUP("group"),
        AUDIOFILE("audioFile");

        public String key;

        Field(String inKey) {
            key = inKey;
        }
    }

    private static final String FILE_EXTENSION = ".wav";
    private static final String FILE_MIMETYPE = "audio/wav";
    private static final String LEGACY_FILE_USERNAME_PREFIX = "foruser-";
    /**
     * This gives the pattern "foruser-(.*)\.wav$", so a name like "foruser-name.wav" yields the
     * sender "name"; the group is greedy.
     */
    private static final Pattern LEGACY_FILE_USERNAME_PATTERN = Pattern.compile(
            String.format("%s(.*)\\%s$", LEGACY_FILE_USERNAME_PREFIX, FILE_EXTENSION));

    public static ParseObject constructUserMessageObject(MessageType messageType, String senderUserName,
                                        ParseObject destGroup, byte[] audioData) {

        // Callers must pass TOY or APP, because UNKNOWN has no prefix to put in the name.
        assert messageType.filePrefix != null;

        // The name has one-second resolution in the default time zone, e.g. TOY gives
        // "fortoyMM_dd_yyyy_HH_mm_ss.wav" with the current values filled in.
        SimpleDateFormat outDateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
        String outDateString = outDateFormat.format(new Date());

        String parseFileName = String.format("%s%s%s", messageType.filePrefix, outDateString, FILE_EXTENSION);
        ParseFile audioFile = new ParseFile(parseFileName, audioData, FILE_MIMETYPE);

        // The object is only built here, not saved.
        ParseObject messageObject = new ParseObject(CLASSNAME);
        messageObject.put(ModelUserMessage.Field.AUDIOFILE.key, audioFile);
        messageObject.put(ModelUserMessage.Field.GROUP.key, destGroup);

        return messageObject;
    }

    private String objId;
    private String sender;
    private MessageType messageType;
    private Date sendDate;
    private String fileName;
    private String fileUrl;
    private CachedFileUri cachedFileUri;

    public ModelUserMessage(ParseObject objectUserMessage, ParseUser destUser) {

        objId = objectUserMessage.getObjectId();
        sendDate = objectUserMessage.getCreatedAt();

        // Every message object is expected to carry an audio file under this key.
        ParseFile audioFile = objectUserMessage.getParseFile(Field.AUDIOFILE.key);
        fileName = audioFile.getName();
        fileUrl = audioFile.getUrl();

        // attempt infer the sender's user name from the file name
        // will fallback to using the destination user name instead

        Matcher senderMatcher = LEGACY_FILE_USERNAME_PATTERN.matcher(fileName);
        // Only names in the "foruser-<name>.wav" form carry a sender. Names built by
        // constructUserMessageObject never contain "foruser-", so for those the sender falls back
        // to the destination user's email.
        if (senderMatcher.find()) {
            sender = senderMatcher.group(1);
        } else {
            sender = destUser.getEmail();
        }

        // End of getting infer sender's user name

        // get the message type
        messageType = MessageType.UNKNOWN;
        // Values are checked in declaration order, TOY then APP, and a prefix found anywhere in
        // the name counts; "foruser-" names match neither and stay UNKNOWN.
        for (MessageType messageTypeCurr : MessageType.values()) {
            if (messageTypeCurr.filePrefix != null && fileName.contains(messageTypeCurr.filePrefix)) {
                messageType = messageTypeCurr;
                break;
            }
        }
    }

    public String getObjectId() {
        return objId;
    }

    public String getSender() {
        return sender;
    }

    public Date getSendDate() {
        return sendDate;
    }

    public String getSendDateString() {
        return sendDate.toString();
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * The method is synchronized, so concurrent callers share one lazily built CachedFileUri; its
     * path is the same one cacheSync writes.
     */
    public synchronized CachedFileUri getUri() {
        if (cachedFileUri == null) {
            cachedFileUri = new CachedFileUri(fileUrl, new File(ToyApp.getInstance().getCacheDir(), fileName).toString());
        }

        return cachedFileUri;
    }

    /**
     * Blocking download into the cache, skipped if the file already exists. A failed download
     * leaves no file, so it isn't taken for cached and is tried again next time.
     */
    public void cacheSync() {
        // This is the same path getUri uses, so once the file is written, toUri returns the local
        // file instead of the URL.
        File cacheFile = new File(ToyApp.getInstance().getCacheDir(), fileName);
        if (!cacheFile.exists()) {
            try {
                FileOutputStream os = new FileOutputStream(cacheFile);
                boolean loaded = FileLoader.getUrlBytesSync(fileUrl, os);
                os.close();
                if (!loaded) {
                    cacheFile.delete();
                }
            }
            catch (IOException e) {
                // Noop
            }
        }
    }

    /**
     * After the file is removed, toUri falls back to the remote URL, and the next cacheSync
     * downloads it again.
     */
    public void uncache() {
        File cacheFile = new File(ToyApp.getInstance().getCacheDir(), fileName);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * Messages are equal when their object ids match, and two null ids count as equal. A null or a
     * non-ModelUserMessage argument gives false, through the caught ClassCastException.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean isEqual = false;

        try {
            if (object != null) {
                String otherObjId = ((ModelUserMessage)object).objId;
                if (objId == otherObjId || (objId != null && objId.equals(otherObjId))) {
                    isEqual = true;
                }
            }
        }
        catch (ClassCastException cce) {
            // Noop
        }

        return isEqual;
    }
}
