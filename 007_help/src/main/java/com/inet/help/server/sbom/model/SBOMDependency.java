package com.inet.help.server.sbom.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Represents a dependency object as per SBOM dependencies specification
 */
@JsonData
public class SBOMDependency
{

  private String ref;
  @JsonExcludeNull
  private Set<String> dependsOn;

  private SBOMDependency()
  {
    //Empty dependency
  }

  /**
   * @return the ref
   */
  public String getRef()
  {
    return ref;
  }

  /**
   * @return the dependsOn
   */
  public @Nullable Set<String> getDependsOn()
  {
    return dependsOn;
  }

  /**
   * Add a new set of dependencies to the current set of dependencies
   * 
   * @param dependencies A set of additional dependency refs.
   */
  public void addDependsOn( @Nullable Set<String> dependencies )
  {
    // Null or empty input adds nothing and leaves dependsOn null, so it stays out of the JSON.
    if( dependencies == null || dependencies.isEmpty() )
    {
      return;
    }

    if( this.dependsOn == null )
    {
      // As a set, duplicate refs collapse, and a HashSet does not keep insertion order.
      this.dependsOn = new HashSet<>();
    }
    this.dependsOn.addAll( dependencies );
  }
}
