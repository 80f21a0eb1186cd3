/*
 * Holds constants: integer request codes, each with a distinct value so results can be told apart,
 * and the string keys under which the reader access code, type and address are saved.
 */
package ru.cynelin.shawarma.iBoxPro;

public class Consts {
    public final static class RequestCodes {
        public final static int PHOTO_CAPTURE = 101;
        public final static int SELECT_PHOTO = 100;
        public final static int CODE_REQUEST_PERMISSIONS = 7008;
    }

    public final static class SavedParams {
        public final static String READER_ACCESS_CODE = "reader_access_code";
        public final static String READER_TYPE_KEY = "reader_type";
        public final static String READER_ADDRESS_KEY = "reader_address";
    }
}
