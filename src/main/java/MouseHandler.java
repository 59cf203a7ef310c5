/*
 * Turns AWT mouse and focus events into static input fields. Pointer position goes to
 * TileRenderer.pointerX and MapLabels.pointerY, the press position to GameClock.pressX and
 * TileRenderer.pressY, and the button to CanvasBase.clickButton and OffscreenImage.heldButton. One
 * shared instance, ThrowableWrapper.mouseHandler, is attached to a component by registerListeners.
 * Static helpers also build an offscreen view, copy byte arrays and clear the class's static
 * labels and tables. Each method rethrows any RuntimeException through BlockDecoder.wrapError,
 * with a message naming the method and whether its object argument was null.
 */
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * AWT listener that copies pointer and focus state into static fields. Every handler except
 * focusGained does nothing until ThrowableWrapper.mouseHandler is set.
 */
final class MouseHandler implements MouseListener, MouseMotionListener,
		FocusListener {

	/**
	 * Consumes popup-trigger clicks so they go no further; no input field changes here.
	 */
	public final void mouseClicked(MouseEvent mouseevent) {
	    try {
		if (mouseevent.isPopupTrigger())
			mouseevent.consume();
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mouseClicked(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	public final synchronized void mouseReleased(MouseEvent mouseevent) {
	    try {
		// Release and focus loss both reset heldButton to 0, undoing the button value set on
		// press.
		if (ThrowableWrapper.mouseHandler != null)
			OffscreenImage.heldButton = 0;
		// The popup trigger is consumed even while mouseHandler is unset.
		if (mouseevent.isPopupTrigger())
			mouseevent.consume();
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mouseReleased(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	/**
	 * Records the press position and the button: 1 when the meta modifier is up, 2 when it is
	 * down, which AWT reports for the right button. mapview.forceRightClick makes every press
	 * count as 2. Release and focus loss clear only heldButton, so clickButton keeps the value set
	 * here.
	 */
	public final synchronized void mousePressed(MouseEvent mouseevent) {
	    try {
		if (ThrowableWrapper.mouseHandler != null) {
			GameClock.pressX = mouseevent.getX();
			TileRenderer.pressY = mouseevent.getY();
			if (!mouseevent.isMetaDown()) {
				CanvasBase.clickButton = 1;
				OffscreenImage.heldButton = 1;
			} else {
				CanvasBase.clickButton = 2;
				OffscreenImage.heldButton = 2;
			}
			if (mapview.forceRightClick) {
				CanvasBase.clickButton = 2;
				OffscreenImage.heldButton = 2;
			}
		}
		if (mouseevent.isPopupTrigger())
			mouseevent.consume();
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mousePressed(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	/**
	 * -1 in both coordinates marks the pointer as outside the component.
	 */
	public final synchronized void mouseExited(MouseEvent mouseevent) {
	    try {
		if (ThrowableWrapper.mouseHandler != null) {
			TileRenderer.pointerX = -1;
			MapLabels.pointerY = -1;
		}
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mouseExited(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	/**
	 * Moving, entering and dragging all store the current pointer position the same way; none of
	 * them changes the press fields.
	 */
	public final synchronized void mouseMoved(MouseEvent mouseevent) {
	    try {
		if (ThrowableWrapper.mouseHandler != null) {
			TileRenderer.pointerX = mouseevent.getX();
			MapLabels.pointerY = mouseevent.getY();
		}
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mouseMoved(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	/**
	 * Clears the held button, so a button held when focus leaves is not still reported as held.
	 */
	public final synchronized void focusLost(FocusEvent focusevent) {
	    try {
		if (ThrowableWrapper.mouseHandler != null)
			OffscreenImage.heldButton = 0;
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.focusLost(" + (focusevent != null ? "{...}" : "null") + ')');
	    }
	}

	/**
	 * Tries to load and instantiate the named class by reflection as a ComponentView. Any
	 * Throwable, such as a missing class or a failed cast, falls back to a new OffscreenImage.
	 * Both paths call initImage with height before width.
	 */
	final static ComponentView createOffscreen(Component component, int width, int height, byte guard) {
	    try {
		if(guard <= 56)
			anvilLabel = null;
		try {
			ComponentView view = (ComponentView) Class.forName("k").newInstance();
			view.initImage(component, 0, height, width);
			return view;
		} catch (Throwable e) {
			ComponentView view = new OffscreenImage();
			view.initImage(component, 0, height, width);
			return view;
		}
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.C(" + (component != null ? "{...}" : "null") + ',' + width + ',' + height + ',' + guard + ')');
	    }
	}
		 
	public MouseHandler() {
	}

	public final synchronized void mouseEntered(MouseEvent mouseevent) {
	    try {
		if (ThrowableWrapper.mouseHandler != null) {
			TileRenderer.pointerX = mouseevent.getX();
			MapLabels.pointerY = mouseevent.getY();
		}
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mouseEntered(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	/**
	 * Registers ThrowableWrapper.mouseHandler, not a new handler, as the mouse, motion and focus
	 * listener.
	 */
	final static void registerListeners(Component component, int check) {
	    try {
		// The same shared handler object is added for all three listener kinds.
		component.addMouseListener(ThrowableWrapper.mouseHandler);
		
		if(check != 2)
			overlayPanel = null;
		
		component.addMouseMotionListener(ThrowableWrapper.mouseHandler);
		component.addFocusListener(ThrowableWrapper.mouseHandler);
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.B(" + (component != null ? "{...}" : "null") + ',' + check + ')');
	    }
	}

	public final synchronized void mouseDragged(MouseEvent mouseevent) {
	    try {
		if (ThrowableWrapper.mouseHandler != null) {
			TileRenderer.pointerX = mouseevent.getX();
			MapLabels.pointerY = mouseevent.getY();
		}
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.mouseDragged(" + (mouseevent != null ? "{...}" : "null") + ')');
	    }
	}

	public final void focusGained(FocusEvent focusevent) {
	}
	
	final static byte[] copyBytes(int check, byte src[]) {
	    try {
		if(check < 118)gemShopLabel = null;
		// Returns a new array of the same length holding the bytes of src. A null src throws at
		// src.length, and that exception is wrapped like any other.
		int length = src.length;
		byte[] copy = new byte[length];
		ArrayUtil.copyBytes(src, 0, copy, 0, length);
		return copy;
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.A(" + check + ',' + (src != null ? "{...}" : "null") + ')');
	    }
	}
	
	/**
	 * Sets the static labels, cell grid, color table and overlay panel to null.
	 */
	public static void releaseResources(int check) {
	    try {
		staffShopLabel = null;
		gemShopLabel = null;
		MouseHandler.cellGrid = null;
		MouseHandler.shadedColors = null;
		chainArmorShopLabel = null;
		MouseHandler.overlayPanel = null;
		if(check != -25267)copyBytes(71, null);
		MouseHandler.underlayLabel = null;
		MouseHandler.searchHintLabel = null;
		portalLabel = null;
		anvilLabel = null;
		foodShopLabel = null;
		dungeonLabel = null;
	    } catch(RuntimeException e) {
		throw BlockDecoder.wrapError(e, "qa.D("+check+')');
	    }
	}
	



	/**
	 * Labels are ByteText values built by StringCodec.encodeString. Two are set in their
	 * declarations and the rest in the static block below, and releaseResources clears them.
	 */
	static ByteText portalLabel = StringCodec.encodeString(255,"Spielerh-=user)2Portal");
	static ByteText dungeonLabel;
	static ByteText anvilLabel;
	static ByteText staffShopLabel;
	static int[] shadedColors;
	static SessionState[][] cellGrid;
	static ByteText gemShopLabel;
	static ByteText foodShopLabel = StringCodec.encodeString(255, "Lebensmittelladen");
	static ByteText underlayLabel;
	static ByteText searchHintLabel;
	static ByteText chainArmorShopLabel;
	static ResourceArchive overlayPanel;
	static int spriteCount;
	static int regionWidth;


	static {
		// These run when the class loads, after the field initializers above them.
		staffShopLabel = StringCodec.encodeString(255, "Stabladen");
		dungeonLabel = StringCodec.encodeString(255, "Verlies");
		gemShopLabel = StringCodec.encodeString(255, "Edelsteinladen");
		anvilLabel = StringCodec.encodeString(255, "Amboss");
		chainArmorShopLabel = StringCodec.encodeString(255, "Kettenr-Ustungsladen");
		searchHintLabel = StringCodec.encodeString(255, "Enter place name to find");
		underlayLabel = StringCodec.encodeString(255, "underlay)3dat");
	}

}
