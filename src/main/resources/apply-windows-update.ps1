# Started by WindowsUpdateInstaller beside the downloaded installer: waits for Caramel to exit,
# checks the installer again, runs it and starts Caramel once more.
param(
    [Parameter(Mandatory = $true)][int]$ParentProcessId,
    [Parameter(Mandatory = $true)][string]$InstallerPath,
    [Parameter(Mandatory = $true)][string]$AppExecutable,
    [Parameter(Mandatory = $true)][string]$ExpectedVersion,
    [Parameter(Mandatory = $true)][string]$ExpectedSha256,
    [Parameter(Mandatory = $true)][long]$ExpectedBytes
)
$ErrorActionPreference = 'Stop'

# The caller waits for this marker before it lets Caramel exit.
New-Item -ItemType File -Path (Join-Path $PSScriptRoot 'ready') | Out-Null

$parent = Get-Process -Id $ParentProcessId -ErrorAction SilentlyContinue
if ($parent) { $parent.WaitForExit() }

$installer = Get-Item -LiteralPath $InstallerPath
# Caramel is started again in every case; the flag tells it the update did not happen (Main).
if ($installer.Name -ne "Caramel-$ExpectedVersion.exe" -or $installer.Length -ne $ExpectedBytes) { Start-Process -FilePath $AppExecutable -ArgumentList '--update-failed'; exit 1 }
if ((Get-FileHash -LiteralPath $InstallerPath -Algorithm SHA256).Hash.ToLowerInvariant() -ne $ExpectedSha256) { Start-Process -FilePath $AppExecutable -ArgumentList '--update-failed'; exit 1 }

$setup = Start-Process -FilePath $InstallerPath -Wait -PassThru
# 1602: the user cancelled the installer.
if ($setup.ExitCode -eq 1602) { Start-Process -FilePath $AppExecutable -ArgumentList '--update-cancelled'; exit 1602 }
if ($setup.ExitCode -ne 0) { Start-Process -FilePath $AppExecutable -ArgumentList '--update-failed'; exit $setup.ExitCode }

Remove-Item -LiteralPath $InstallerPath -ErrorAction SilentlyContinue
Start-Process -FilePath $AppExecutable
