/*
 * Names one encoded field and carries annotations keyed by their annotation type, which encoders
 * read back with getProperty. Descriptors come from of, with no properties, or from the Builder,
 * and compare by name plus property map, so two built from equal annotations are equal.
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
     public final String name;
     public final Map<Class<?>, Object> properties;

     public static Builder builder(String name) {
         return new Builder(name);
     }

     public static FieldDescriptor of(String name) {
         return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
     }

     public String getName() {
         return name;
     }

     /**
      * Returns null when no annotation of that type is stored; the cast is unchecked and relies on
      * each key mapping to an annotation of that type, as the Builder stores them.
      */
     public <T extends Annotation> T getProperty(Class<T> annotationType) {
         return (T) properties.get(annotationType);
     }

     @Override
     public boolean equals(Object o) {
         if (this == o) {
             return true;
         }
         if (!(o instanceof FieldDescriptor)) {
             return false;
         }

         FieldDescriptor that = (FieldDescriptor) o;

         return name.equals(that.name) && properties.equals(that.properties);
     }

     @Override
     public int hashCode() {
         int result = name.hashCode();
         result = 31 * result + properties.hashCode();
         return result;
     }

     @Override
     public String toString() {
         // Lists only the annotation values, not their type keys.
         return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
     }

     public static final class Builder {
         public final String name;
         public Map<Class<?>, Object> properties = null;

         public Builder(String name) {
             this.name = name;
         }

         /**
          * A second annotation of the same type replaces the first; the map is created on first
          * use.
          */
         public <T extends Annotation> Builder addProperty(T annotation) {
             if (this.properties == null) {
                 this.properties = new HashMap<>();
             }
             properties.put(annotation.annotationType(), annotation);
             return this;
         }

         public FieldDescriptor build() {
             Map<Class<?>, Object> properties;
             if (this.properties == null) {
                 properties = Collections.emptyMap();
             } else {
                 // The map is copied and wrapped, so later addProperty calls on this Builder leave
                 // descriptors already built unchanged.
                 properties = Collections.unmodifiableMap(new HashMap<>(this.properties));
             }
             return new FieldDescriptor(name, properties);
         }
     }

     public FieldDescriptor(String name, Map<Class<?>, Object> properties) {
         this.name = name;
         this.properties = properties;
     }
}
