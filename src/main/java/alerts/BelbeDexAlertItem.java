/*
 * Wraps either a chat room node or a single chat message key as an AlertItem with an empty
 * recipient set. The two constructors fill exactly one of the two fields and leave the other null,
 * so callers must null-check to tell which kind they hold.
 */
package alerts;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert;

import java.util.HashSet;

import app.accessibility2.MessageNode;
import app.accessibility2.PackageKey;
import decision.AlertItem;

public class BelbeDexAlertItem extends AlertItem {
  @SuppressWarnings({"StoredField", "AssignmentOrReturnOfField"})
  public final MessageNode chatRoom;
  @SuppressWarnings({"StoredField", "AssignmentOrReturnOfField"})
  public final PackageKey chatMessage;

  public BelbeDexAlertItem(@NonNull MessageNode chatRoom) {
    // Chat room form: chatMessage stays null.
    super(new LambadaBelbeDexAlert(chatRoom), new HashSet<>());
    this.chatRoom = chatRoom;
    this.chatMessage = null;
  }

  public BelbeDexAlertItem(@NonNull PackageKey chatMessage) {
    // Single message form: chatRoom stays null.
    super(new LambadaBelbeDexAlert(chatMessage), new HashSet<>());
    this.chatRoom = null;
    this.chatMessage = chatMessage;
  }
}
