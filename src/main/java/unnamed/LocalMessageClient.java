/*
 * Talks to a local message-protocol endpoint using the Conv-BEB codec. start connects on the
 * calling thread, then a background thread retries every 100 ms while autoReconnect is on and no
 * connection exists. The thread then receives messages while connected and a server version is
 * known, and disconnects when that loop ends. Each connect sends a Common/ProtocolVersion event
 * listing the supported versions and reads the reply. Common messages set serverVersion or, for
 * Error, drop the connection; any other message goes to the subclass's onMessage. The connected
 * flag and serverVersion are shared between the thread and outside callers.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.Connector;

public abstract class LocalMessageClient {

   public boolean connected;
   private boolean autoReconnect;
   public LocalMessageProtocolConnection connection;
   public String serverVersion;
   private String versions;
   private String address;


   public LocalMessageClient(String address, String versions, boolean autoReconnect) {
      this.connected = false;
      this.autoReconnect = false;
      this.address = address;
      this.versions = versions;
      this.autoReconnect = autoReconnect;
      // The constructor calls start, so it connects, sends the handshake and does its first
      // receive before returning.
      this.start();
   }

   public abstract void onMessage(DataDecoder decoder);

   public final void send(byte[] data) {
      try {
         // Any failure is swallowed, including a call made before a connection was opened, and
         // connected is left unchanged.
         this.connection.send(data, 0, data.length);
      } catch (Exception e) {
         ;
      }

   }

   private void connect() {
      try {
         this.connection = (LocalMessageProtocolConnection)Connector.open(this.address);
         this.connected = true;
         // The handshake is sent immediately after opening; a send or decode failure during it
         // clears connected.
         this.sendVersion(this.versions);
      } catch (IOException e) {
         this.connected = false;
      }

   }

   private void receive() {
      LocalMessageProtocolMessage message = this.connection.newMessage((byte[])null);

      try {
         this.connection.receive(message);
         if(message != null) {
            this.handleMessage(message.getData());
         }
      } catch (IOException e) {
         this.connected = false;
      }

   }

   public void disconnect() {
      try {
         this.connection.close();
      } catch (IOException e) {
         ;
      }

      this.connected = false;
   }

   public final void start() {
      this.connect();
      (new Thread() {
         private final LocalMessageClient owner;

         public final void run() {
            while(!this.owner.connected && this.owner.autoReconnect) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }

               this.owner.connect();
            }

            // If the handshake reply was not a ProtocolVersion message, serverVersion stays null,
            // so this loop never runs and the thread disconnects straight away.
            while(this.owner.connected && this.owner.serverVersion != null) {
               this.owner.receive();
            }

            this.owner.disconnect();
         }

         {
            this.owner = LocalMessageClient.this;
         }
      }).start();
   }

   private void sendVersion(String versions) {
      Object unused = null;

      try {
         DataEncoder encoder;
         (encoder = new DataEncoder("Conv-BEB")).putStart(14, "event");
         encoder.put(13, "name", "Common");
         encoder.putStart(14, "message");
         encoder.put(13, "name", "ProtocolVersion");
         encoder.put(10, "versions", versions);
         encoder.putEnd(14, "message");
         encoder.putEnd(14, "event");
         byte[] data = encoder.getData();
         this.connection.send(data, 0, data.length);
         this.receive();
      } catch (Exception e) {
         this.connected = false;
      }

   }

   private void handleMessage(byte[] data) {
      Object unused = null;
      Object spare = null;

      try {
         DataDecoder decoder;
         (decoder = new DataDecoder("Conv-BEB", data, 0, data.length)).getStart(14);
         // A message must open with an event structure; its first string picks either the Common
         // group, handled here, or the subclass.
         if("Common".equals(decoder.getString(13))) {
            decoder.getStart(14);
            String messageName;
            if("ProtocolVersion".equals(messageName = decoder.getString(13))) {
               this.serverVersion = decoder.getString(10);
            } else if("Error".equals(messageName)) {
               // The error text is read and discarded, and only the disconnect matters.
               decoder.getString(10);
               this.connected = false;
            }

            decoder.getEnd(14);
            decoder.getEnd(14);
         } else {
            // A fresh decoder starting at offset 0 lets onMessage parse the whole message from its
            // outer start.
            this.onMessage(new DataDecoder("Conv-BEB", data, 0, data.length));
         }
      } catch (Exception e) {
         // Any decoding failure closes the connection rather than skipping the message.
         this.disconnect();
      }
   }
}
