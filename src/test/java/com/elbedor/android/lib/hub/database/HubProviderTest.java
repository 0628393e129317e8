/*
 * Writes hub entities through HubProvider and reads them back: the own user and its properties, a
 * tag selection that queues a user tag for upload, and a saved place with its note. The tag checks
 * rely on tag rows that the provider already holds before the test writes anything.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentResolver;

import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.entities.HubUserTag;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Hub entities stored and read back through HubProvider, as the app does. */
@RunWith(RobolectricTestRunner.class)
public class HubProviderTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void userAndPropertiesAreStoredAndReadBack() {
        // getSelf gives the own user row, and a second getSelf after persist reads the stored
        // values back rather than the object in memory.
        HubUser self = HubUser.getSelf(cr);
        self.setName("Ann");
        self.setPicUrlPreview("http://pics/preview");
        self.setPicUrlLarge("http://pics/large");
        self.persist(cr);
        HubUser again = HubUser.getSelf(cr);
        assertEquals("Ann", again.getName());
        assertEquals("http://pics/preview", again.getPicUrlPreview());
        assertEquals("http://pics/large", again.getPicUrlLarge());

        new HubUserProperty("SHOW_WEBVIEW_POPUP", 3L, "url").persist(cr);
        // The selection names the column with its table, as properties.key, and passes the value
        // as a bound argument.
        Collection<HubUserProperty> properties = HubUserProperty.query(cr, "properties.key=?", new String[]{"SHOW_WEBVIEW_POPUP"}, null);
        assertEquals(1, properties.size());
        HubUserProperty property = properties.iterator().next();
        assertEquals(Long.valueOf(3), property.getNumberValue());
        assertEquals("url", property.getStringValue());
        property.delete(cr);
        // A null selection returns every property, so an empty result shows that the deleted
        // property was the only one.
        assertTrue(HubUserProperty.query(cr, null, null, null).isEmpty());
    }

    @Test
    public void selectingATagStoresAUserTagForUploadAndTheResetEmptiesIt() {
        // Tag 246 must already be in the database; if it were missing, iterator().next() would
        // throw NoSuchElementException.
        HubTag tag = HubTag.query(cr, "tags._id=?", new String[]{"246"}, null).iterator().next();
        assertFalse(tag.isSelected());
        // Toggling only changes the object; the persist that follows stores the selection and
        // queues a user tag for upload.
        tag.toggleSelected(HubUserTag.UserTagUpdateSource.InterestSelectionScreen);
        tag.persist(cr);
        assertTrue(HubTag.query(cr, "tags._id=?", new String[]{"246"}, null).iterator().next().isSelected());
        Collection<HubUserTag> upload = HubUserTag.queryForUpsync(cr);
        assertEquals(1, upload.size());
        // The queued user tag has the id of its tag, 246.
        assertEquals(246, upload.iterator().next().getId());

        // A second toggle deselects the tag, and persisting it stores that.
        tag.toggleSelected(HubUserTag.UserTagUpdateSource.InterestSelectionScreen);
        tag.persist(cr);
        assertFalse(HubTag.query(cr, "tags._id=?", new String[]{"246"}, null).iterator().next().isSelected());

        // The reset deletes one row and empties the user tags, while all 21 tags stay in place.
        assertEquals(1, cr.delete(HubContract.getBaseContentUri(), null, null));
        assertTrue(HubUserTag.query(cr, null, null, null).isEmpty());
        assertEquals(21, HubTag.query(cr, null, null, null).size());
    }

    @Test
    public void aSavedPlaceKeepsItsNote() {
        Place pin = PlaceFactory.createUserPin("Bench by the river", 48.2, 16.37);
        pin.setSaved(true);
        pin.setUserNote("sunny in the morning");
        // The place is stored with the current time, and its local id is then used to read it
        // back.
        pin.persist(cr, new Date());

        Place stored = PlaceFactory.queryByLocalId(cr, pin.getId(), null);
        assertTrue(stored.isSaved());
        assertEquals("sunny in the morning", stored.getUserNote());
        // The note counts once toward the notes of all places.
        assertEquals(1, PlaceFactory.queryGlobalNoteCount(cr));
    }
}
