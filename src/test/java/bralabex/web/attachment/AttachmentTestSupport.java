/*
 * Helpers shared by the attachment tests. They create a committed Employee owner, build a large
 * noisy PNG and a tiny PDF, and call the upload, download and view routes with the request
 * parameters those routes need. Uploads always attach to Employee through the given one-to-many
 * property and send extraProperties that set each attachment's name to "doc". attachmentsOf
 * returns the owner's attachments in file-name order, so tests can pick them out by position.
 */
package bralabex.web.attachment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

import bralabex.web.ExampleTestSupport;
import example.Employee;
import example.EmployeeAttachment;

/**
 * What the attachment tests share: an owner, files made for the try, the upload route.
 */
abstract class AttachmentTestSupport extends ExampleTestSupport {

	protected Employee newOwner(String name) {
		// The owner is committed in its own transaction, so the later upload request, which runs
		// in a separate transaction, can find it.
		return inTx(() -> {
			Employee e = new Employee();
			e.setName(name);
			readWriteDao.persist(e);
			return e;
		});
	}

	/** a PNG of noise, over 100 KB */
	protected static byte[] bigPng() throws Exception {
		// 300 × 300 pixels of random colour, 90,000 pixels of about 3 bytes each, compress poorly,
		// so the PNG comes out well above 102,400 bytes. The seed of 1 makes the bytes the same on
		// every run.
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				image.setRGB(x, y, random.nextInt(0xffffff));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		// Fails here, rather than in a later assertion, if the encoder ever makes the file 100 KB
		// or smaller.
		assertThat(out.size()).isGreaterThan(102400);
		return out.toByteArray();
	}

	/**
	 * A minimal PDF that starts with the %PDF header; the text is all ASCII, so the platform
	 * charset does not change the bytes.
	 */
	protected static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes();

	protected MvcResult upload(MockHttpSession session, String fileName, byte[] content, String ownerId, String property)
			throws Exception {
		// A null ownerId is sent as "", which uploads an attachment with no owner; jsonFormat=true
		// asks for a JSON reply. Every upload must answer 200, so routes that refuse are called
		// directly instead.
		return mvc.perform(multipart("/bralabex/attachment/upload").file(new MockMultipartFile("file", fileName, null, content))
				.param("ownerClass", Employee.class.getName()).param("oneToManyField", property)
				.param("ownerId", ownerId == null ? "" : ownerId).param("jsonFormat", "true")
				.param("extraProperties", "{\"name\": \"doc\"}").session(session)).andExpect(status().isOk()).andReturn();
	}

	protected List<EmployeeAttachment> attachmentsOf(Employee owner) {
		// Ordering by uploadedFileName means uploads of a.txt, b.png and c.pdf come back in that
		// order. Callers wrap this in inTx.
		return readWriteDao.findAll(EmployeeAttachment.class, "from EmployeeAttachment where owner.id = ?1 order by uploadedFileName",
				owner.getId());
	}

	protected byte[] download(MockHttpSession session, String key) throws Exception {
		// The readableFileName "got.bin" must come back in Content-Disposition, which shows the
		// name is taken from the request.
		MvcResult r = mvc.perform(get("/bralabex/attachment/download").param("fileStorageKey", key).param("readableFileName", "got.bin")
				.session(session)).andExpect(status().isOk()).andReturn();
		assertThat(r.getResponse().getHeader("Content-Disposition")).contains("got.bin");
		return r.getResponse().getContentAsByteArray();
	}

	protected MvcResult view(MockHttpSession session, String key) throws Exception {
		return mvc.perform(get("/bralabex/attachment/viewFile").param("fileStorageKey", key).session(session))
				.andExpect(status().isOk()).andReturn();
	}
}
