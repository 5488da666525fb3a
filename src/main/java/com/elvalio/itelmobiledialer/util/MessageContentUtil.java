package com.elvalio.itelmobiledialer.util;

/**
 * Reads the special message forms that chat text carries, such as "file:{{name,link}}".
 */
public final class MessageContentUtil {

    private MessageContentUtil() {
    }

    /** Whether a message is a file message, "file:{{name,link}}". */
    public static boolean isFileMessage(String message) {
        return message != null && message.startsWith("file:{{") && message.endsWith("}}");
    }

    /**
     * The text to show for a file message: the file's name, the first field between the braces;
     * for example "file:{{photo.jpg,http://host/f/1}}" gives "photo.jpg".
     */
    public static String parseFileMessage(String message) {
        String content = message.substring(message.indexOf("file:{{") + 7, message.length() - 2);
        return content.split(",")[0];
    }
}
