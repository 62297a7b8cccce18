// STAND-IN (stubs/): the coding agents `claude`, `codex` and `zcode`, which can't be had here. Each
// is a POSIX shell script that a run writes onto the guest PATH (`/usr/local/bin`). Like the agent,
// it reads prompts; a prompt that mentions "permission" first asks for permission. On a permission
// request and on a turn end it runs the hooks its installed config names: `hooks.events` of
// ~/.zcode/cli/config.json, the `hooks` of ~/.claude/settings.json or ~/.codex/hooks.json (events
// `PermissionRequest`, `Stop`), and Codex's `notify` program from ~/.codex/config.toml. Claude asks
// for permission through its own channel, an OSC 9 escape on the terminal.
package app.zendanix.stubs

import java.io.File

object StandInAgents {
    val NAMES = listOf("claude", "codex", "zcode")

    fun script(agent: String): String = """
        #!/bin/sh
        # Stand-in coding agent (see StandInAgents.kt).
        agent=$agent
        hooks() {
          case ${'$'}agent in
            claude) f=${'$'}HOME/.claude/settings.json ;;
            zcode) f=${'$'}HOME/.zcode/cli/config.json ;;
            codex) f=${'$'}HOME/.codex/hooks.json ;;
          esac
          [ -f "${'$'}f" ] || return 0
          awk -v want="${'$'}1" '
            /^ *"[A-Za-z]+": *\[/ && !/"(hooks|args)"/ { match(${'$'}0, /"[A-Za-z]+"/); ev = substr(${'$'}0, RSTART + 1, RLENGTH - 2) }
            /"command": *"/ && ev == want { sub(/.*"command": *"/, ""); sub(/",? *${'$'}/, ""); gsub(/\\"/, "\""); print }
          ' "${'$'}f"
        }
        run_hooks() { hooks "${'$'}1" | while IFS= read -r cmd; do echo '{}' | sh -c "${'$'}cmd"; done; }
        echo "${'$'}agent (stand-in) ready"
        while printf '> ' && IFS= read -r prompt; do
          case ${'$'}prompt in
            exit|quit) exit 0 ;;
            *permission*)
              [ ${'$'}agent = claude ] && printf '\033]9;%s\007' "Claude needs your permission"
              run_hooks PermissionRequest
              printf 'Allow this action? [y/n] '
              IFS= read -r answer
              echo "answer: ${'$'}answer" ;;
          esac
          echo "done: ${'$'}prompt"
          run_hooks Stop
          if [ ${'$'}agent = codex ]; then
            notify=${'$'}(sed -n 's/^notify = \["\(.*\)"\]${'$'}/\1/p' "${'$'}HOME/.codex/config.toml" 2>/dev/null)
            [ -n "${'$'}notify" ] && "${'$'}notify" '{"type":"agent-turn-complete"}'
          fi
        done
    """.trimIndent() + "\n"

    /** Writes the three agents into [rootfs]'s `/usr/local/bin`. */
    fun install(rootfs: File) {
        val bin = File(rootfs, "usr/local/bin").apply { mkdirs() }
        NAMES.forEach { name -> File(bin, name).apply { writeText(script(name)); setExecutable(true, false) } }
    }
}
