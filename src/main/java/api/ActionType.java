package api;

/**
 * A user action the app reports to CymeNia through Tracker.logAction.
 */
public enum ActionType {
    /** The user tapped an add-to-cart button; sent on the socket as "cart_button_click". */
    DidAddToCart
}
