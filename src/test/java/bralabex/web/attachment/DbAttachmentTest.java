/*
 * With the database attachment service selected, uploads one PNG and follows it through its life.
 * The bytes are stored in a GlobalAttachmentContent row, the file is downloaded and viewed with a
 * PNG content type, and then only the content is deleted while the attachment row stays.
 */
package bralabex.web.attachment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.TestPropertySource;

import example.Employee;
import example.EmployeeAttachment;
import example.GlobalAttachmentContent;

/**
 * Attachments kept in the database: upload, download, view, delete.
 */
@TestPropertySource(properties = "bralabex.web.attachment-service=db")
class DbAttachmentTest extends AttachmentTestSupport {

	@Test
	void roundTrip() throws Exception {
		MockHttpSession session = login("dbfiler", null);
		Employee owner = newOwner("db owner");
		byte[] png = bigPng();
		upload(session, "c.png", png, owner.getId(), "attachments");
		// The owner is new and gets only one upload, so index 0 is that upload.
		EmployeeAttachment att = inTx(() -> attachmentsOf(owner)).get(0);
		assertThat(att.getExternalStorageRef()).isNotNull();
		// externalStorageRef is the primary key of the row that holds the uploaded bytes.
		GlobalAttachmentContent stored = inTx(() -> readWriteDao.find(GlobalAttachmentContent.class, att.getExternalStorageRef()));
		assertThat(stored.getContent()).isEqualTo(png);

		// For this service the storage key is the attachment class name, a comma, and the
		// attachment id.
		String key = EmployeeAttachment.class.getName() + "," + att.getId();
		assertThat(download(session, key)).isEqualTo(png);
		assertThat(view(session, key).getResponse().getContentType()).isEqualTo("image/png");

		mvc.perform(post("/bralabex/attachment/deleteAttachmentContent").param("ownerClass", Employee.class.getName())
				.param("oneToManyField", "attachments").param("attachmentId", att.getId()).session(session)).andExpect(status().isOk());
		assertThat((Object) inTx(() -> readWriteDao.find(GlobalAttachmentContent.class, att.getExternalStorageRef()))).isNull();
		assertThat(inTx(() -> readWriteDao.<EmployeeAttachment>find(EmployeeAttachment.class, att.getId())).getFileUploaded()).isFalse();
	}
}
