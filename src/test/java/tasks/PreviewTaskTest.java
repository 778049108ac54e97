package tasks;

import static org.junit.jupiter.api.Assertions.*;

import branevik.server.ServerStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PreviewTaskTest {

	/** A Preview task has the preview config that takes the picture make its previews, one per size, and the item carries their meta info. */
	@Test
	public void previewTaskMakesPreviewsOfAPicture(@TempDir Path home) throws Exception {
		File png = home.resolve("in/photo.png").toFile();
		png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		Properties config = new Properties();
		config.put("preview_name", "pictures");
		config.put("preview_file_extensions", ".png,.jpg");
		config.put("preview_sizes", "80x80,200x200");
		Vector configs = new Vector();
		configs.addElement(config);
		ServerStatus.server_settings.put("preview_configs", configs);
		ServerStatus.server_settings.put("previews_path", home.resolve("previews").toString() + "/");
		Vector items = new Vector();
		items.addElement(JobRuns.item(png));
		Properties info = JobRuns.run(home, "previews", items, JobRuns.task("1", "Preview", null));
		assertEquals("completed", JobRuns.tracker(info).getProperty("status"), JobRuns.log(info));
		String dest = branevik.handlers.PreviewWorker.destFile(png);
		assertTrue(new File(dest + "/p1/1.jpg").isFile(), JobRuns.log(info));
		BufferedImage big = ImageIO.read(new File(dest + "/p1/2.jpg"));
		assertTrue(big.getWidth() <= 200 && big.getWidth() >= 150, "the second size fits 200x200: " + big.getWidth());
		assertEquals("1", ((Properties) ((Vector) info.get("newItems")).elementAt(0)).getProperty("preview_pages"));
	}
}
