/*
 * Stand-in for the host platform's entity query filter: "property operator value", and further
 * filters joined to it with and/or in the order they were added (a.and(b).or(c) is
 * (a AND b) OR c). and/or change this filter and return it. The value is read when the query
 * runs, so a collection filled later counts. Operators: = != <> > >= < <= in, not in, is null,
 * is not null; an empty "in" matches nothing, an empty "not in" everything. An unknown or empty
 * property or operator throws when the query runs (kd.bos.orm.query.EntityQuery).
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join("OR", filter);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Renames the property of this filter's own condition (not of the filters joined to it).
     */
    public void __setProperty(String property) {
        this.property = property;
    }

    /**
     * The filter as text, values as they are now; fromSerializedString gives it back.
     */
    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(snapshot());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    String getProperty() {
        return property;
    }

    String getCP() {
        return cp;
    }

    Object getValue() {
        return value;
    }

    List<Nest> getNests() {
        return nests;
    }

    private QFilter join(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(op, filter));
        }
        return this;
    }

    // collections (a key set, say) may not be serialisable: copy them into lists
    private QFilter snapshot() {
        QFilter copy = new QFilter(property, cp, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value);
        for (Nest nest : nests) {
            copy.nests.add(new Nest(nest.op, nest.filter.snapshot()));
        }
        return copy;
    }

    static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;

        final String op;
        final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }
}
