package unnamed;

/**
 * Outcome of the web login and device admin dialogs: confirm asks for device admin, cancel
 * re-syncs the caller.
 */
public interface DialogActionListener {
	void onConfirm();

	void onCancel();
}
