/*
 * Callback contract for listener messages (onMessage) and app events (onEvent).
 */
package app.event;

import listener.ListenerEvent;

public interface EventListener
{
  void onMessage(ListenerEvent listenerEvent);
  void onEvent(AppEvent event);
}
