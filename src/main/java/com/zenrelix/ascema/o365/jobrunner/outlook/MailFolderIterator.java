/*
 * Lists the messages of one mail folder for one user, optionally limited by sent date, and hands
 * each one to a callback supplied by the caller. The constructor builds a date filter from the
 * search settings and requests the first page of messages at once. fetch then walks that page and
 * every following page with the Graph page iterator. A failed first request leaves page null, in
 * which case fetch does nothing.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.microsoft.graph.beta.models.MailFolder;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.MessageCollectionResponse;
import com.microsoft.graph.beta.models.User;
import com.microsoft.graph.beta.serviceclient.GraphServiceClient;
import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.kiota.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailFolderIterator {

    private static final Logger LOG = Logger.getLogger(MailFolderIterator.class.getName());
    /**
     * Holds the first response page requested by the constructor; null means that request failed.
     */
    private MessageCollectionResponse page;
    private final SearchFilterCommon config;
    private final GraphServiceClient graphClient;

    public MailFolderIterator(
            GraphServiceClient graphClient,
            User user,
            MailFolder folder,
            SearchFilterCommon searchCommon) {
        this.config = searchCommon;
        this.graphClient = graphClient;
        try {
            String filter = createFilter();

            page = graphClient.users().byUserId(user.getId()).mailFolders().byMailFolderId(folder.getId()).messages().get((m) -> {
                m.queryParameters.filter = filter;
                // Each message is returned with one single-value extended property, selected by
                // its id, expanded alongside it.
                m.queryParameters.expand = new String[]{"singleValueExtendedProperties($filter=id eq 'String {00020386-0000-0000-C000-000000000046} Name msip_labels')"};
            });
        } catch (ApiException ex) {
            // Only a warning is logged; the caller still gets an iterator, but its fetch returns
            // without calling back.
            LOG.warning(ex.getLocalizedMessage());
            page = null;
        }
    }

    public void fetch(IMessageIteratorCallback callback) {
        try {
            if (page == null) {
                return;
            }
            PageIterator<Message, MessageCollectionResponse> iter
                    = new PageIterator.Builder<Message, MessageCollectionResponse>()
                            .client(graphClient)
                            .collectionPage(page)
                            .collectionPageFactory(MessageCollectionResponse::createFromDiscriminatorValue)
                            .processPageItemCallback(
                                    (item) -> {
                                        callback.callback(item);
                                        // Returning true tells the page iterator to continue, so
                                        // every message on every page is passed to the callback.
                                        return true;
                                    }).build();
            iter.iterate();

        } catch (InvocationTargetException ex) {
            Logger.getLogger(MailFolderIterator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException | NoSuchMethodException | ApiException ex) {
            Logger.getLogger(MailFolderIterator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(MailFolderIterator.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private String createFilter() {
        // With no search settings the filter is an empty string.
        if (this.config == null) {
            return "";
        }
        Optional<LocalDate> start = this.config.getEarliestOfStartDates();
        Optional<LocalDate> end = this.config.getLatestOfEndDates();
        String ret = "";
        // Instants are written in UTC to minute precision with a literal Z, and both bounds are
        // exclusive (gt and lt). With both dates present the filter reads sentDateTime gt <start>
        // and sentDateTime lt <end>; with only one date, just that clause appears.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC);
        if (start.isPresent()) {
            Instant inst = SearchFilterCommon.dateToInstantAtStartOfDay(start.get());
            ret = "sentDateTime gt " + df.format(inst);
        }
        if (end.isPresent()) {
            if (!ret.isEmpty()) {
                ret += " and ";
            }
            Instant inst = SearchFilterCommon.dateToInstantAtEndOfDay(end.get());
            ret += "sentDateTime lt " + df.format(inst);
        }
        return ret;

    }

    public interface IMessageIteratorCallback {

        void callback(Message msg);
    }
}
