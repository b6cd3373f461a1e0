package io.norrozo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.norrozo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.7.6";
  public static final String GOOGLE_API_SERVER_URL = "https://maps.googleapis.com/maps/api/staticmap?";
  public static final String CHAT_SERVER_URL = "https://chat.chatservice.example";
  public static final String API_SERVER_URL = "https://api.chatservice.example";
  public static final String MQTT_URL = "tcp://socket.chatservice.example:1883";
  public static final String HELPCENTER_URL = "https://helpcenter.chatservice.example";
}
