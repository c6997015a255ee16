/*
 * Adds and removes Outlook categories on a user's events and messages through the client, and
 * keeps each user's master category list in step. Before a category name is first put on an item,
 * addCategoryToStore makes sure the user's master list holds a category with that name, creating
 * it if needed. Master lists are fetched from the client once per user and kept in perUserCache
 * for the life of the helper, with newly created categories appended. The add and remove methods
 * return false when the item cannot be found; otherwise they return true or the result of the
 * client's set call.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365Category;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.microsoft.graph.beta.models.CategoryColor;
import com.microsoft.graph.beta.models.Event;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.OutlookCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CategoryHelper {
    private final O365Client client;
    private static final Logger LOG = Logger.getLogger(CategoryHelper.class.getName());
    /**
     * Keyed by user id. Each list starts as the client's listCategories result and grows as
     * categories are created, and it is not re-read from the service.
     */
    private final Map<String, List<OutlookCategory>> perUserCache = new HashMap<>();
    
    public CategoryHelper(O365Client client)
    {
        this.client = client;
    }
    
    public boolean addCategoryToEvent(String userId, String eventId, O365Category category)
    {
        Optional<Event> mOpt = client.getEventForUser(userId,eventId);
        if (mOpt.isEmpty())
        {
            LOG.info("Failed to find event to add category to");
            return false;
        }
        Event e = mOpt.get();
        
        List<String> existingCats = e.getCategories();
        if (existingCats == null)
            existingCats = new ArrayList<>();
        // Matching is by display name: if the event already carries the name, no store check or
        // update is made and true is returned.
        if (!existingCats.contains(category.getDisplayName())) 
        {
             addCategoryToStore(category, userId);
             existingCats.add(category.getDisplayName());
             // The whole category list, the old names plus the new one, is written back, so this
             // call sets the item's complete category list.
             return client.setCategoriesOnEvent(userId,eventId,existingCats);
        }
        
        return true;
    }
    public boolean removeCategoryFromEvent(String userId, String eventId, O365Category category)
    {
        Optional<Event> mOpt = client.getEventForUser(userId,eventId);
        if (mOpt.isEmpty())
        {
            LOG.info("Failed to find event to remove category from");
            return false;
        }
        Event m = mOpt.get();
        List<String> existing = m.getCategories();
        // An event with no category list has nothing to remove, which counts as success.
        if (existing == null)
        {
            LOG.info("no categories to remove");
            return true;
        }
        if (existing.contains(category.getDisplayName())) 
        {
            existing.remove(category.getDisplayName());
            return client.setCategoriesOnEvent(userId,eventId,existing);
        } else
        {
            LOG.log(Level.INFO, "category {0} not present on event", category.getDisplayName());
            return true;
        }
    }
    
    public boolean addCategoryToMessage(String userId, String folderId, String messageId, O365Category category)
    {
        Optional<Message> mOpt = client.getMessage(userId, folderId, messageId);
        if (mOpt.isEmpty())
        {
            LOG.info("Failed to find message to add category to");
            return false;
        }
        Message m = mOpt.get();
        
        List<String> existingCats = m.getCategories();
        if (existingCats == null)
            existingCats = new ArrayList<>();
        if (!existingCats.contains(category.getDisplayName())) 
        {
             addCategoryToStore(category, userId);
             existingCats.add(category.getDisplayName());
             // The update uses the id on the fetched message; folderId is used only to look the
             // message up.
             return client.setCategoriesOnMessage(userId,m.getId(),existingCats);
        }
        
        return true;
    }
    
    public boolean removeCategoryFromMessage(String userId, String folderId, String messageId, O365Category category)
    {
        Optional<Message> mOpt = client.getMessage(userId, folderId, messageId);
        if (mOpt.isEmpty())
        {
            LOG.info("Failed to find message to remove category from");
            return false;
        }
        Message m = mOpt.get();
        List<String> existing = m.getCategories();
        // Unlike the event case, an empty list also returns early here.
        if (existing == null || existing.isEmpty())
        {
            LOG.info("no categories to remove");
            return true;
        }
        if (existing.contains(category.getDisplayName())) 
        {
            existing.remove(category.getDisplayName());
            return client.setCategoriesOnMessage(userId,m.getId(),existing);
        } else
        {
            LOG.log(Level.INFO, "category {0} not present on message", category.getDisplayName());
            return true;
        }
    }
    
    private void addCategoryToStore(O365Category category, String userId)
    {
        List<OutlookCategory> cats = getMasterList(userId);
        
        // Names are compared case-sensitively with equals, so a master category that differs only
        // in case does not count as present and a new one is created.
        for (OutlookCategory oc : cats)
            if (oc.getDisplayName().equals(category.getDisplayName()))
                return;
        
        OutlookCategory outlookCategory = new OutlookCategory();
        outlookCategory.setDisplayName(category.getDisplayName());
        // The colour is mapped by position: an O365Category colour with ordinal n becomes
        // CategoryColor.values()[n]. The two enums must therefore list their values in the same
        // order, and an ordinal beyond CategoryColor's range throws
        // ArrayIndexOutOfBoundsException.
        outlookCategory.setColor(CategoryColor.values()[category.getColour().ordinal()]);
        client.createCategory(userId,outlookCategory);
        // The cached list is updated locally rather than re-fetched, so later calls for the same
        // user see the new name without another listCategories call.
        cats.add(outlookCategory);
        perUserCache.put(userId, cats);
    }
     private List<OutlookCategory> getMasterList(String userId)
     {
         // The first call for a user loads the list from the service; later calls return the
         // cached list object itself, which addCategoryToStore then appends to.
         if (perUserCache.containsKey(userId))
             return perUserCache.get(userId);
         List<OutlookCategory> nativeformat = client.listCategories(userId);
         perUserCache.put(userId, nativeformat);
         return nativeformat;
     }
}
