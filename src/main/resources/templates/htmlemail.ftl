<#-- The HTML body of a cloud e-mail alert (EmailFormatter.getHtmlEmailBody): the alert's text and the link to its report. -->
<html><body><p>${body?html}</p><p><a href="${link?html}">${link?html}</a></p></body></html>
