/*
 * Walks every nested class of R by reflection and checks that each int id the resources know maps
 * back to the package, type and field name R declares. Styleable fields are skipped because they
 * hold attribute indexes rather than ids, and ids the resources lack are skipped. The count above
 * 100 keeps a walk that finds nothing from passing.
 */
package de.dorterio.backmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Before
	public void setUp() {
		Fixtures.reset();
	}

	/** Every resource that res/ holds resolves to the same type and name under R.java's id. */
	@Test
	public void resourceIdsMatchRJava() throws Exception {
		Resources res = Fixtures.context().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				if (f.getType() != int.class || type.getSimpleName().equals("styleable"))
					continue;
				String name;
				try {
					name = res.getResourceName(f.getInt(null));
				} catch (Resources.NotFoundException e) {
					continue;
				}
				assertEquals("de.dorterio.backmusic:" + type.getSimpleName() + "/" + f.getName(), name);
				found++;
			}
		}
		assertTrue(found > 100);
	}
}
