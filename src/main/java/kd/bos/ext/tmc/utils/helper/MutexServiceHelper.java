/*
 * Keeps an in-process lock table keyed by entity, group and id, with each lock owned by the Thread
 * that took it first. batchRequest grants an id when it is free or already held by the caller, and
 * batchRelease removes only entries the calling thread owns. The map is static, so locks span the
 * whole JVM, and a lock whose thread ends without releasing it stays taken.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据互斥锁：同一实体、同一分组下的id被一个持有者（线程）占用时，其他持有者申请失败，直到释放。
 */
public class MutexServiceHelper {

    private static final Map<String, Thread> LOCKS = new ConcurrentHashMap<>(16);

    private static String lockKey(String id, String entityKey, String groupId) {
        return entityKey + "|" + groupId + "|" + id;
    }

    /**
     * 批量申请锁，返回每个id是否申请成功
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String groupId) {
        Thread holder = Thread.currentThread();
        Map<String, Boolean> result = new HashMap<>(ids.size());
        for (String id : ids) {
            Thread owner = LOCKS.putIfAbsent(lockKey(id, entityKey, groupId), holder);
            // Asking again from the same thread succeeds, and the same id under a different group
            // is a separate key, as the service test checks.
            result.put(id, owner == null || owner == holder);
        }
        return result;
    }

    /**
     * 批量释放锁，只释放调用者自己持有的锁
     */
    public static void batchRelease(List<String> ids, String entityKey, String groupId) {
        Thread holder = Thread.currentThread();
        for (String id : ids) {
            LOCKS.remove(lockKey(id, entityKey, groupId), holder);
        }
    }
}
