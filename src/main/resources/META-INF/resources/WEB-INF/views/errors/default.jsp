<%@ page session="false" contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<html><body><p class="z_error_msg"><%= request.getAttribute("z_error_msg") == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(request.getAttribute("z_error_msg"))) %></p></body></html>
