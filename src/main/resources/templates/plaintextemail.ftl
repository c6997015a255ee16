<#-- The plain-text body of a cloud e-mail alert (EmailFormatter.getPlainTextEmailBody): the alert's text and the link to its report. -->
${body}

${link}
