/*
 * Turns a recorded audio sample into WAV file bytes and stores them on the Parse backend as a new
 * message object. The object carries the message type, the sender's email and the sender's group
 * pointer. After a blocking save, the stored object is wrapped as a ModelUserMessage for
 * getResult. Connectivity and a non-null user are checked first.
 */
package com.pelrivo.toyfimessaging.server;

import com.crittercism.app.Crittercism;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pelrivo.toyfimessaging.ToyApp;
import com.pelrivo.toyfimessaging.wav.WavUtil;
import com.caldafen.audio.AudioSampleMem;

abstract class ServerTaskSendMessage extends ServerTask {

    private UserProfile user;
    private ModelUserMessage.MessageType messageType;
    private AudioSampleMem audio;
    private ModelUserMessage result;

    public ServerTaskSendMessage(ModelUserMessage.MessageType inMessageType, UserProfile inUser, AudioSampleMem inAudio) {
        super();
        messageType = inMessageType;
        user = inUser;
        audio = inAudio;
    }

    public ModelUserMessage getResult() {
        return result;
    }

    @Override
    protected ServerOpStatus doInBackground(Void... params) {

        if (!ToyApp.getInstance().isOnline() || user == null) {
            return ServerOpStatus.ERROR_NOCONNECTION;
        }

        // The encoding runs before the try block, so the catch clauses below do not cover an
        // exception thrown here.
        byte[] wavFileBytes = WavUtil.sampleToFileBytesSync(audio);

        try {
            ParseUser parseUser = user.getParseUser();
            // The group pointer is passed as read from the user and is null for a user who has no
            // group.
            ParseObject objectUserMessage = ModelUserMessage.constructUserMessageObject(
                    messageType,
                    parseUser.getEmail(),
                    parseUser.getParseObject(ParseUserExtendedField.GROUP.key),
                    wavFileBytes);
            // Because save blocks until the object is stored, result wraps the saved object rather
            // than an unsaved one.
            objectUserMessage.save();
            result = new ModelUserMessage(objectUserMessage, user.getParseUser());
        } catch (ParseException err) {
            Crittercism.logHandledException(err);
            return parseError(err);
        } catch (Exception err) {
            Crittercism.logHandledException(err);
            return ServerOpStatus.ERROR_UNKNOWN;
        }

        return ServerOpStatus.SUCCESS;
    }
}
