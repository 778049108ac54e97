package com.branevik.utils.chart;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.content.ContentText;
import com.branevik.utils.pdf.PdfCanvas;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ChartTest {

	/** One chart drawn as a PDF page (whose text reads back) and as SVG. */
	@Test
	public void chartRendersAsPdfAndSvg() throws Exception {
		Chart c = new Chart("bar", "Transfers");
		c.labels.addAll(List.of("Monday", "Tuesday", "Wednesday"));
		c.add("uploads", new double[] { 3, 5, 2 }).add("downloads (all servers)", new double[] { 1, 4, 6 });
		PdfCanvas cv = new PdfCanvas(400, 200);
		PdfChart.draw(c, cv, 0, 0, 400, 200);
		byte[] pdf = cv.toBytes();
		ContentText.Result r = ContentText.read(pdf, "chart.pdf", ContentText.Limits.DEFAULT);
		assertEquals("pdf", r.kind(), r.problem());
		for (String s : new String[] { "Monday", "Wednesday", "uploads", "downloads (all servers)" })
			assertTrue(r.text().contains(s), r.text());

		String svg = SvgChart.render(c, 400, 200);
		assertTrue(svg.startsWith("<svg") && svg.contains("Wednesday") && svg.contains("downloads (all servers)"), svg);

		// a donut of one slice is a whole ring: its arc ends where it did not start
		Chart whole = new Chart("donut", "Sign-ins");
		whole.labels.add("ok");
		whole.add("count", new double[] { 2 });
		String[] ends = SvgChart.render(whole, 400, 200).replaceAll("(?s).*<path d=\"M([^ ]+) A[^ ]+ [^ ]+ [^ ]+ [^ ]+ ([^ ]+) .*", "$1 $2").split(" ");
		assertNotEquals(ends[0], ends[1]);
	}
}
