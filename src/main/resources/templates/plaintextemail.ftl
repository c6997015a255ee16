${body}

${link}
