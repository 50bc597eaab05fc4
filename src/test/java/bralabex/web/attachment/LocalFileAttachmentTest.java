/*
 * Exercises the local-file attachment service from end to end. One owner receives a text, a PNG
 * and a PDF. The test checks where each file lands and that only the image gets a thumbnail, then
 * downloads and views by several keys and copies a file into the web root for viewing. It replaces
 * one file, deletes it, and removes an entity. A second test checks that the routes refuse
 * requests without permission, unknown owners, id overrides, executable extensions and keys
 * containing "..".
 */
package bralabex.web.attachment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import bralabex.core.util.ZDateUtils;
import example.Employee;
import example.EmployeeAttachment;

/**
 * Attachments on local files: upload, download, view, replace, delete, and the refusals.
 */
class LocalFileAttachmentTest extends AttachmentTestSupport {

	/**
	 * The stored paths the routes return are relative, and they are resolved against this
	 * directory under java.io.tmpdir to find the actual files.
	 */
	static final Path STORE = Paths.get(System.getProperty("java.io.tmpdir"), "bralabex-example");

	@Autowired
	ServletContext servletContext;

	@Test
	void roundTrip() throws Exception {
		MockHttpSession session = login("filer", null);
		Employee owner = newOwner("file owner");
		byte[] png = bigPng();
		upload(session, "a.txt", "hello".getBytes(), owner.getId(), "attachments");
		upload(session, "b.png", png, owner.getId(), "attachments");
		upload(session, "c.pdf", PDF, owner.getId(), "attachments");
		List<EmployeeAttachment> atts = inTx(() -> attachmentsOf(owner));
		// Each attachment's category is the oneToManyField value it was uploaded under.
		assertThat(atts).extracting(EmployeeAttachment::getCategory).containsOnly("attachments");
		assertThat(atts).extracting(EmployeeAttachment::getName).containsOnly("doc");
		// File-name order gives a.txt, b.png, c.pdf, which matches the order of these three
		// variables.
		EmployeeAttachment txt = atts.get(0), image = atts.get(1), pdf = atts.get(2);
		// Stored paths take the form uploadedFiles/, then today's date as three directory levels,
		// then a name of 32 hex characters that keeps the original extension.
		assertThat(txt.getStoredFilePath()).matches("uploadedFiles/" + ZDateUtils.formatNow("yyyy/MM/dd") + "/[0-9a-f]{32}\\.txt");
		assertThat(txt.getFileUploaded()).isTrue();
		// Only the image gets a thumbnail, written beside it with the suffix "-tn.png"; the text
		// file's thumbnail path stays null.
		assertThat(image.getThumbnailFilePath()).endsWith("-tn.png");
		assertThat(STORE.resolve(image.getThumbnailFilePath())).exists();
		assertThat(txt.getThumbnailFilePath()).isNull();

		// A download can be keyed either by the attachment's file storage key or by its stored
		// path, and both must return the original bytes.
		assertThat(download(session, txt.getFileStorageKey())).isEqualTo("hello".getBytes());
		assertThat(download(session, image.getStoredFilePath())).isEqualTo(png);
		// POST with a storedFilePath parameter is another accepted way to download.
		assertThat(mvc.perform(post("/bralabex/attachment/download").param("storedFilePath", txt.getStoredFilePath())
				.param("readableFileName", "a.txt").session(session)).andReturn().getResponse().getContentAsString()).isEqualTo("hello");
		assertThat(view(session, pdf.getStoredFilePath()).getResponse().getContentType()).isEqualTo("application/pdf");
		assertThat(view(session, image.getStoredFilePath()).getResponse().getContentType()).isEqualTo("image/png");
		// prepareFileToView copies the stored file into the web application's real path, and the
		// next line checks the copy at the same relative path.
		mvc.perform(get("/bralabex/attachment/prepareFileToView").param("fileStorageKey", pdf.getStoredFilePath()).session(session))
				.andExpect(status().isOk());
		assertThat(Paths.get(servletContext.getRealPath("")).resolve(pdf.getStoredFilePath())).hasBinaryContent(PDF);

		// With no owner, the reply is exactly { "id": "<32 hex>" }, spaces included, because the
		// regex below fixes the format.
		String jsonId = upload(session, "loose.txt", "x".getBytes(), null, "attachments").getResponse().getContentAsString();
		assertThat(jsonId).matches("\\{ \"id\": \"[0-9a-f]{32}\" \\}");

		// The old path is captured first, because attachFile changes the stored path on the
		// entity.
		Path oldFile = STORE.resolve(image.getStoredFilePath());
		// Attaching a.txt to the image's attachment deletes the old PNG and its thumbnail. A text
		// file gets no thumbnail, so the thumbnail path becomes null.
		mvc.perform(multipart("/bralabex/attachment/attachFile").file(new MockMultipartFile("file", "a2.txt", null, "again".getBytes()))
				.param("ownerClass", Employee.class.getName()).param("oneToManyField", "attachments").param("attachmentId", image.getId())
				.session(session)).andExpect(status().isOk());
		EmployeeAttachment replaced = inTx(() -> readWriteDao.find(EmployeeAttachment.class, image.getId()));
		assertThat(oldFile).doesNotExist();
		assertThat(STORE.resolve(image.getThumbnailFilePath())).doesNotExist();
		assertThat(replaced.getThumbnailFilePath()).isNull();
		assertThat(STORE.resolve(replaced.getStoredFilePath())).hasContent("again");

		// deleteFile removes the file from disk and clears storedFilePath, but the attachment row
		// stays in the table.
		mvc.perform(post("/bralabex/attachment/deleteFile").param("ownerClass", Employee.class.getName())
				.param("oneToManyField", "attachments").param("attachmentId", image.getId()).session(session))
				.andExpect(status().isOk()).andExpect(content().json("{\"success\": true}"));
		assertThat(STORE.resolve(replaced.getStoredFilePath())).doesNotExist();
		assertThat(inTx(() -> readWriteDao.<EmployeeAttachment>find(EmployeeAttachment.class, image.getId())).getStoredFilePath()).isNull();

		Path txtFile = STORE.resolve(txt.getStoredFilePath());
		// Removing the entity through the DAO alone also removes its file on disk, as the next
		// assertion checks.
		inTx(() -> {
			readWriteDao.remove(readWriteDao.find(EmployeeAttachment.class, txt.getId()));
			return null;
		});
		assertThat(txtFile).doesNotExist();
	}

	@Test
	void refusals() throws Exception {
		// A guest with no permissions is refused with 401 for the "secrets" property, while
		// "attachments" is open to any logged-in user.
		MockHttpSession guest = login("guest", null);
		Employee owner = newOwner("guarded");
		MockMultipartFile file = new MockMultipartFile("file", "s.txt", null, "s".getBytes());
		mvc.perform(multipart("/bralabex/attachment/upload").file(file).param("ownerClass", Employee.class.getName())
				.param("oneToManyField", "secrets").param("ownerId", owner.getId()).session(guest)).andExpect(status().isUnauthorized());
		// user() is idempotent, so this permission applies only if "keeper" did not already exist
		// in the shared database.
		MockHttpSession boss = login("keeper", "employee:secret");
		upload(boss, "s.txt", "s".getBytes(), owner.getId(), "secrets");
		// An owner id that matches no Employee gives 404.
		mvc.perform(multipart("/bralabex/attachment/upload").file(file).param("ownerClass", Employee.class.getName())
				.param("oneToManyField", "attachments").param("ownerId", "nobody").session(boss)).andExpect(status().isNotFound());
		// The upload succeeds, but the "id" in extraProperties is not applied, and the stored name
		// does not keep the .jsp extension; the following lines check both.
		mvc.perform(multipart("/bralabex/attachment/upload").file(new MockMultipartFile("file", "page.jsp", null, "<%= 1 %>".getBytes()))
				.param("ownerClass", Employee.class.getName()).param("oneToManyField", "attachments").param("ownerId", owner.getId())
				.param("extraProperties", "{\"name\": \"own\", \"id\": \"chosen\"}").session(boss)).andExpect(status().isOk());
		EmployeeAttachment page = inTx(() -> attachmentsOf(owner)).stream().filter(a -> "own".equals(a.getName())).findFirst().get();
		assertThat(page.getId()).isNotEqualTo("chosen");
		assertThat(page.getStoredFilePath()).doesNotEndWith(".jsp");
		// A key that uses ".." to climb out of the store is rejected with 400.
		mvc.perform(get("/bralabex/attachment/download").param("fileStorageKey", "uploadedFiles/../../etc/passwd")
				.param("readableFileName", "p").session(boss)).andExpect(status().isBadRequest());
		assertThat(Files.exists(STORE)).isTrue();
	}
}
