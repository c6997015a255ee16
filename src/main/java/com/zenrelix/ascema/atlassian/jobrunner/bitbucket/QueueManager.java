package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintain keyed FIFO queues of values.  The value at the head of a queue
 * is the next in line; a queue is dropped from the map once it becomes empty.
 */
public class QueueManager {
    private static final Logger LOG = Logger.getLogger(QueueManager.class.getName());
    
    
    /**
     * The holder class is loaded only on first use of getInstance, so the instance is created
     * lazily and once, by the class-loading guarantee.
     */
    private static class SingletonHolder {
        public static QueueManager INSTANCE = new QueueManager();
    }

    public static QueueManager getInstance(){
        return SingletonHolder.INSTANCE;
    }   

    /*
     * Map of the queue and the queue items
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<String>> queueMap = new ConcurrentHashMap<>();
    
    /**
     * FIFO Queue - Return, but not pop
     * -- whatever is in the queue, will ancestor the rest
     * @param key
     * @return 
     */
    private synchronized Optional<String> getNextInQueue(String key){
        // The key and its queue are removed together under this lock, so a present key always maps
        // to a non-empty queue and peek does not return null here.
        if (queueMap.containsKey(key)) {
            ConcurrentLinkedQueue<String> myQueue = queueMap.get(key);
            return Optional.of(myQueue.peek());
        }
        return Optional.empty();
    }
    
    /**
     * Query the queue and return true/false if the queueItem is the next in line
     * @param key
     * @param valueInQueue
     * @return 
     */
    public synchronized boolean isNextInQueue(String key, String valueInQueue){
        Optional<String> optNextInQueue = this.getNextInQueue(key);
        // With no queue for the key nobody is waiting, so any value counts as next in line.
        if (optNextInQueue.isEmpty()){
            return true;
        } else {
            return optNextInQueue.get().equals(valueInQueue);
        }
    }  

    /**
     * Add a given value to the queue
     * @param key
     * @param value 
     */
    public synchronized boolean addToQueue(String key, String value) {
        boolean status = false;
        // A fresh queue is only stored in the map when a value is added, so a rejected duplicate
        // never leaves an empty queue behind.
        ConcurrentLinkedQueue<String> myQueue = queueMap.getOrDefault(key, new ConcurrentLinkedQueue<>());
        // Duplicates are refused: adding a value already queued under this key returns false and
        // leaves its position unchanged.
        if (!myQueue.contains(value)) {
            status = myQueue.add(value);
            queueMap.put(key, myQueue);
        }
        LOG.log(Level.INFO, "addToQueue key: {0} ,value: {1}", new Object[]{key, value});
        LOG.log(Level.INFO, toString());
        return status;
    }
    
    /**
     * Check whether a queue exists for the given key.
     * @param key
     * @return true if there is no queue for the key
     */
    public synchronized boolean isQueueEmpty(String key) {
        return !queueMap.containsKey(key);    
    }
    
    /**
     * Remove the item in the queue given the key and value pair
     * @param key
     * @param value 
     */
    public synchronized boolean removeFromQueue(String key, String value) {
        boolean status = false;
        if (queueMap.containsKey(key)) {
            ConcurrentLinkedQueue<String> myQueue = queueMap.get(key);
            status = myQueue.remove(value);
            
            // Dropping the emptied queue keeps isQueueEmpty and isAllQueueEmpty correct, since
            // both only test for keys.
            if (myQueue.isEmpty()) {
                queueMap.remove(key);
            }
        }   
        LOG.log(Level.INFO, "removeFromQueue key: {0} ,queueItem: {1}", new Object[]{key, value});
        LOG.log(Level.INFO, toString());
        return status;
    }

    /**
     * Check the entire collection of worker queues and return true if empty.
     * @return empty Queue
     */
    public boolean isAllQueueEmpty() {
        // Not synchronized; it reads the concurrent map directly and may see a state between two
        // locked updates.
        return queueMap.isEmpty();
    }

}
