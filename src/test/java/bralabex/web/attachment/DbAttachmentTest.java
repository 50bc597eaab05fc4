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
		upload(session, "c.pdf", PDF, owner.getId(), "attachments");
		EmployeeAttachment pdf = inTx(() -> attachmentsOf(owner)).get(0);
		assertThat(pdf.getExternalStorageRef()).isNotNull();
		GlobalAttachmentContent stored = inTx(() -> readWriteDao.find(GlobalAttachmentContent.class, pdf.getExternalStorageRef()));
		assertThat(stored.getContent()).isEqualTo(PDF);

		String key = EmployeeAttachment.class.getName() + "," + pdf.getId();
		assertThat(download(session, key)).isEqualTo(PDF);
		assertThat(view(session, key).getResponse().getContentType()).isEqualTo("application/pdf");

		mvc.perform(post("/bralabex/attachment/deleteAttachmentContent").param("ownerClass", Employee.class.getName())
				.param("oneToManyField", "attachments").param("attachmentId", pdf.getId()).session(session)).andExpect(status().isOk());
		assertThat((Object) inTx(() -> readWriteDao.find(GlobalAttachmentContent.class, pdf.getExternalStorageRef()))).isNull();
		assertThat(inTx(() -> readWriteDao.<EmployeeAttachment>find(EmployeeAttachment.class, pdf.getId())).getFileUploaded()).isFalse();
	}
}
