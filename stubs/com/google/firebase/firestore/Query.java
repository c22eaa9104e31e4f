/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): the filters,
 * ordering and limit the app uses. A document without the filtered or ordered field matches none.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Each filter, ordering or limit call returns a changed copy and leaves this query as it was; get
 * then keeps the collection's documents that pass every filter, sorts them and cuts the list to
 * the limit, all at once from the in-memory store.
 */
public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    private Comparator<QueryDocumentSnapshot> order;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, c -> c == 0);
    }

    public Query whereNotEqualTo(String field, Object value) {
        Object wanted = FieldData.encode(value);
        return with(fields -> {
            Object actual = fields.get(field);
            Integer c = FieldData.compare(actual, wanted);
            return actual != null && (c == null || c != 0);
        });
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, value, c -> c < 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c <= 0);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, value, c -> c > 0);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Comparator<QueryDocumentSnapshot> byField = (a, b) -> {
            Integer c = FieldData.compare(a.get(field), b.get(field));
            return c == null ? 0 : c;
        };
        if (direction == Direction.DESCENDING) byField = byField.reversed();
        Query query = with(fields -> fields.get(field) != null);
        query.order = order == null ? byField : order.thenComparing(byField);
        return query;
    }

    /**
     * A limit of zero or less is accepted here, unlike Firestore, which throws
     * IllegalArgumentException.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (QueryDocumentSnapshot document : firestore.readCollection(collectionPath)) {
            if (filters.stream().allMatch(filter -> filter.test(document.data))) {
                matches.add(document);
            }
        }
        if (order != null) matches.sort(order);
        if (matches.size() > limit) matches = matches.subList(0, (int) limit);
        return Tasks.forResult(new QuerySnapshot(matches));
    }

    private Query where(String field, Object value, IntPredicate test) {
        Object wanted = FieldData.encode(value);
        return with(fields -> {
            Integer c = FieldData.compare(fields.get(field), wanted);
            return c != null && test.test(c);
        });
    }

    /** A copy of this query with one more filter. */
    private Query with(Predicate<Map<String, Object>> filter) {
        Query query = copy();
        query.filters.add(filter);
        return query;
    }

    private Query copy() {
        Query query = new Query(firestore, collectionPath);
        query.filters = new ArrayList<>(filters);
        query.order = order;
        query.limit = limit;
        return query;
    }
}
