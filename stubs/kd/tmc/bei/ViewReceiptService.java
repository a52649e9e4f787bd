package kd.tmc.bei;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the receipt application's service tmc / bei / viewreceipt: answers from the links
 * between bills and e-receipts that the host's example records with link.
 */
public class ViewReceiptService {
    private final Map<String, Map<Long, Set<Long>>> links = new HashMap<>();

    public void link(String formId, Long billId, Long receiptId) {
        links.computeIfAbsent(formId, k -> new HashMap<>()).computeIfAbsent(billId, k -> new LinkedHashSet<>()).add(receiptId);
    }

    /** The receipts of exactly the bills asked; bills with none are left out. */
    public Map<Long, Set<Long>> getReceiptIdByIds(String formId, Set<Long> billIds) {
        Map<Long, Set<Long>> found = new HashMap<>();
        Map<Long, Set<Long>> ofForm = links.getOrDefault(formId, new HashMap<>());
        for (Long billId : billIds) {
            if (ofForm.containsKey(billId)) {
                found.put(billId, new LinkedHashSet<>(ofForm.get(billId)));
            }
        }
        return found;
    }

    /** A preview address of the receipts asked. */
    public String getReceiptPdfUrl(String pageId, Object[] receiptIds) {
        return "/tmc/bei/receipt/preview?pageId=" + pageId + "&receiptIds="
                + Arrays.stream(receiptIds).map(String::valueOf).collect(Collectors.joining(","));
    }
}
