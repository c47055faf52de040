/*
 * Defines fixed event types, each pairing an event name with a tag key; place and area share the
 * same enter and leave tag keys, so only the event name tells them apart.
 */
package it.near.sdk.geopolis.events;

/**
 *
 * This is a collection of {@link EventType}s dispatched by Radar module.
 *
 */
public interface EventTypes {
  EventType enterPlace = new EventType("enter_place", "enter_tags");
  EventType leavePlace = new EventType("leave_place", "leave_tags");

  EventType enterArea = new EventType("enter_area", "enter_tags");
  EventType leaveArea = new EventType("leave_area", "leave_tags");

  EventType rangingImmediate = new EventType("ranging.immediate", "ranging_tags.immediate");
  EventType rangingNear = new EventType("ranging.near", "ranging_tags.near");

  /**
   * The constructor is package-private, so new event types can only be created within this
   * package.
   */
  class EventType {
    public final String eventName;
    public final String tagName;

    EventType(String eventName, String tagName) {
      this.eventName = eventName;
      this.tagName = tagName;
    }
  }
}
