package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Describes a sbom dependency tree of components.
 */
@JsonData
public class SBOMDependency
{
  private String ref;
  /**
   * A set, so merging the same child ref twice keeps one entry. It is omitted from the JSON while
   * null.
   */
  @JsonExcludeNull private Set<String> dependsOn;

  /**
   * Constructor used for de-serialization
   */
  private SBOMDependency(){}

  /**
   * @return the bom-ref of the parent in the dependency tree.
   */
  public String getRef()
  {
    return ref;
  }

  /**
   * @return a list of bom-refs for children components in the dependency tree.
   */
  @Nullable
  public Set<String> getDependsOn()
  {
    return dependsOn;
  }

  /**
   * Adds a list of string bom-refs for children components for this dependency.
   * @param newDependsOn the list of strings to add.
   */
  public void addDependsOn( @Nullable Set<String> newDependsOn)
  {
    // Null or empty input leaves dependsOn unchanged. A dependency without children stays null and
    // is not serialized.
    if( newDependsOn == null || newDependsOn.isEmpty() )
    {
      return;
    }
    if( this.dependsOn == null )
    {
      // A HashSet, so the order of merged refs in the output is not kept.
      this.dependsOn = new HashSet<>();
    }
    this.dependsOn.addAll( newDependsOn );
  }

}
