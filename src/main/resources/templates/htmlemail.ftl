<html>
<body>
<p>${body?html}</p>
<p><a href="${link?html}">${link?html}</a></p>
</body>
</html>
