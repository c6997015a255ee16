/*
 * Renders email bodies from FreeMarker templates, in plain-text and HTML forms, either for one
 * link or for a set of EmailToSend entries. The constructor sets up template lookup once. Each
 * public method then builds a parameter map and passes it, with a fixed template name, to
 * processTemplate for rendering. Template and I/O errors are logged and yield an empty string, so
 * rendering never throws.
 */
package com.zenrelix.ascema.endpointcommon.emailalerts;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailFormatter {

    /**
     * Shared FreeMarker configuration, which caches loaded templates; it is fully set up in the
     * constructor before any rendering happens.
     */
    Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);

    public EmailFormatter(String workingFolder) throws IOException {
        FileTemplateLoader filesystem = new FileTemplateLoader(new File(workingFolder));
        ClassTemplateLoader jar = new ClassTemplateLoader(this.getClass(), "/templates");
        // Templates are looked up first in workingFolder and then under /templates on the
        // classpath, so a file in the working folder overrides a bundled template of the same
        // name.
        MultiTemplateLoader mtl = new MultiTemplateLoader(new TemplateLoader[]{filesystem, jar});
        // Non-sticky means the loader does not remember which source last supplied a name, so
        // every lookup tries the working folder first again.
        mtl.setSticky(false);
        cfg.setTemplateLoader(mtl);
        cfg.setDefaultEncoding("UTF-8");
        // RETHROW_HANDLER makes rendering errors surface as exceptions, which processTemplate
        // catches, instead of being written into the output.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    }

    public String getPlainTextEmailBody(String body, String link) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("body", body);
        parameters.put("link", link);
        return processTemplate("plaintextemail.ftl", parameters);
    }

    public String getHtmlEmailBody(String body, String link) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("body", body);
        parameters.put("link", link);
        return processTemplate("htmlemail.ftl", parameters);
    }

    /**
     * The set is exposed to the template as "list"; EmailToSend equality ignores title and area,
     * so entries that differ only in those fields collapse into one.
     */
    public String getPlainTextEmailBodyMultiple(String body, Set<EmailToSend> links) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("body", body);
        parameters.put("list", links);
        return processTemplate("multipleplaintextemail.ftl", parameters);
    }

    public String getHtmlEmailBodyMultiple(String body, Set<EmailToSend> links) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("body", body);
        parameters.put("list", links);
        return processTemplate("multiplehtmlemail.ftl", parameters);
    }

    /**
     * Returns the full rendered text, or "" when the template is missing, malformed or fails to
     * render; output is collected in memory, so no partial text is returned on failure.
     */
    private String processTemplate(String template, Map<String, ? extends Object> parameters) {
        Template someTemplate;
        StringWriter out = new StringWriter();
        try {
            someTemplate = cfg.getTemplate(template);
            out = new StringWriter();
            someTemplate.process(parameters, out);
        } catch (MalformedTemplateNameException | ParseException | TemplateException ex) {
            Logger.getLogger(EmailFormatter.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        } catch (IOException ex) {
            Logger.getLogger(EmailFormatter.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
        return out.toString();
    }

}
