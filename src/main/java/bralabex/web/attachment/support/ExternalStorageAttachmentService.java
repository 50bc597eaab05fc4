/*
 * Base for services that keep content apart from local store files. It reports external storage
 * and says no local copy is kept. Keys take the form 'attClass,attId': resolveStorageKey splits a
 * key, and findAttachment loads the attachment it names.
 */
package bralabex.web.attachment.support;

import bralabex.web.domain.Attachment;
import bralabex.core.util.ZReflectionUtils;
import bralabex.web.DataNotFoundException;
import bralabex.data.domain.UuidEntity;
import bralabex.web.BadRequestException;

public abstract class ExternalStorageAttachmentService extends AbstractAttachmentService {

    @Override
    public boolean isExternalStorage() {
        return true;
    }

    @Override
    public boolean keepUploadedFileInLocal() {
        return false;
    }

    protected String[] resolveStorageKey(String fileStorageKey) {
        int spIndex = fileStorageKey.indexOf(',');
        // A comma that comes first or last, or no comma, is rejected; e.g. "com.x.Att,42" gives
        // ["com.x.Att", "42"], and only the first comma splits, so "a,b,c" gives id "b,c".
        if (spIndex <= 0 || spIndex == fileStorageKey.length() - 1) {
            throw new BadRequestException("[fileStorageKey] must like 'attClass,attId', but the given is : " + fileStorageKey);
        }
        return new String[]{fileStorageKey.substring(0, spIndex), fileStorageKey.substring(spIndex + 1)};
    }

    protected Attachment<?> findAttachment(String fileStorageKey) {
        String[] key = resolveStorageKey(fileStorageKey);
        // The class is loaded with UuidEntity's class loader.
        Class<?> attClass = ZReflectionUtils.resolveClassName(key[0], UuidEntity.class.getClassLoader());
        Attachment attachment = (Attachment) this.readWriteDao.find(attClass, key[1]);
        if (attachment == null) {
            throw new DataNotFoundException("can not find attachment with : " + fileStorageKey);
        }
        return attachment;
    }

}
