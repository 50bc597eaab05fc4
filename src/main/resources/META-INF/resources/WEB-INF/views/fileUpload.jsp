<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html><body>
<form method="post" action="${pageContext.request.contextPath}/bralabex/attachment/upload" enctype="multipart/form-data">
<input type="file" name="file"/>
<input type="hidden" name="ownerClass" value="${param.ownerClass}"/>
<input type="hidden" name="oneToManyField" value="${param.oneToManyField}"/>
<input type="hidden" name="ownerId" value="${param.ownerId}"/>
<input type="submit"/>
</form>
</body></html>
