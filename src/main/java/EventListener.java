/**
 * Receives the events of the layers it is set on as tracker.
 */
public interface EventListener {
   /** A layer has been given a new sequence to show. */
   void onSequenceChanged(Layer widget, FrameSequence sequence);

   /** A command posted with postEvent is due. */
   void onWidgetCommand(Layer widget, int command);

   /** Called once a step; false ends the layer. */
   boolean updateWidget(Layer widget);

   /** False ends the layer when it tries to move. */
   boolean canWidgetMove(Layer widget);

   /** The layer has ended or was disposed. */
   void onWidgetEnded(Layer widget);

   /** An effect of the layer reached a bound; false stops the effect for this step. */
   boolean onNavigate(Layer widget, int effectType, int course);
}
