package it.upmap.upmap.ui.components;

/**
 * Holds the item that the last data refresh found out of date (Service.checkUpdates), so that
 * UpdateNotifierDialogFragment can offer its update. Created on first use.
 */
public class UpdateManager {

    public enum UpdatableItem {
        MOTORCYCLE_DEVICE, ASSOCIATE_MAPPING
    }

    private static UpdateManager updateManager = null;

    private UpdatableItem updatableItem;
    // A MotorcycleDevice for MOTORCYCLE_DEVICE, an AssociatedMapping for ASSOCIATE_MAPPING
    private Object temporaryObjectToUpdate;

    public static synchronized UpdateManager getUpdateManager() {
        if (updateManager == null) {
            updateManager = new UpdateManager();
        }
        return updateManager;
    }

    public UpdatableItem getUpdatableItem() {
        return updatableItem;
    }

    public void setUpdatableItem(UpdatableItem updatableItem) {
        this.updatableItem = updatableItem;
    }

    public Object getTemporaryObjectToUpdate() {
        return temporaryObjectToUpdate;
    }

    public void setTemporaryObjectToUpdate(Object temporaryObjectToUpdate) {
        this.temporaryObjectToUpdate = temporaryObjectToUpdate;
    }
}
