package app.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import app.settings.DeviceNode;

/**
 * The device pages: the single-phase one, which hides sections for two models, and the
 * three-phase input one.
 */
public class StatusPageBuilderTest {

	/**
	 * The software text goes into description, which the hidden-section test changes between
	 * devices; the other fields only need to be filled for the page to build.
	 */
	private static DeviceNode singlePhase(String name, String software) {
		DeviceNode node = new DeviceNode(name, "127.0.0.1", 16161, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
		node.phases = 1;
		node.manufacturer = "Maker";
		node.model = "Model";
		node.description = software;
		node.lastUpdate = new Date();
		return node;
	}

	@Test
	public void hiddenSectionsStayOnThatModelsPage() {
		StatusPageBuilder builder = new StatusPageBuilder();
		String hidden = new String(builder.buildPageByType(singlePhase("A", "SWM008 2.1")));
		// Names "A" and "B" are the same length, so both pages are alike up to offset 10410; the
		// four characters there show whether that device's sections are commented out.
		assertEquals("<!--", hidden.substring(10410, 10414));
		assertTrue(!hidden.contains("Autonomy, min"));

		String shown = new String(builder.buildPageByType(singlePhase("B", "1.0")));
		assertEquals("<tr>", shown.substring(10410, 10414));
		assertTrue(shown.contains("Autonomy, min"));
		assertTrue(!shown.contains("<!--"));
	}

	/** The three-phase input page draws its output load bar as wide as the load. */
	@Test
	public void threePhaseInputPageDrawsTheLoadBar() {
		DeviceNode node = singlePhase("C", "1.0");
		node.phases = 3;
		node.loadL1 = 55;
		String page = new String(new StatusPageBuilder().buildPageByType(node));
		assertTrue(page, page.contains("align=\"right\"> 55 %</td>"));
		assertTrue(page, page.contains("<td width=\"155\"                 bgcolor=\"#00FF00\">"));
	}

	/** A device's status page shows its own texts, not what the page before it showed. */
	@Test
	public void statusPageShowsOnlyItsOwnTexts() {
		StatusPageBuilder builder = new StatusPageBuilder();
		DeviceNode a = singlePhase("A", "1.0"), b = singlePhase("B", "1.0");
		a.upsName = "UPS-A";
		a.attachedDevices = "Server rack";
		b.upsName = "UPS-B";
		b.attachedDevices = "PC 2";
		// The same builder renders both devices, so the second page must not keep texts from the
		// first.
		assertTrue(new String(builder.buildPage(a)).contains("<td>Server rack "));
		String page = new String(builder.buildPage(b));
		assertTrue(page, page.contains("<td>PC 2 "));
	}
}
